/*
 * Reads a business model's view entries, each pairing a dimension with a view. From them it
 * derives the referenced dimension ids, the referenced dimensions filtered from a caller's list,
 * and a map from dimension number to view id; it also lists the dataset ids under the model.
 * queryDataSetIds is an instance method reached through the singleton, and the rest are static.
 * getViewIds runs three queries in sequence: the entries, then the dimension numbers, then the
 * view sources that mark base views.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 业务模型（eb_businessmodel）：引用的维度及各维度使用的视图（分录 viewentry：dimension、view）。
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    private BusinessModelServiceHelper() {
    }

    /** 业务模型下的数据集id */
    public List<Long> queryDataSetIds(Long busModelId) {
        // A null id returns the empty list before any query, and dataset ids come back ordered by
        // id.
        List<Long> ids = new ArrayList<>(4);
        if (IDUtils.isNull(busModelId)) {
            return ids;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", "id",
                new QFilter[]{new QFilter("businessmodel", "=", busModelId)}, "id");
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 业务模型分录上的维度id集合 */
    public static Set<Long> getRefDimIds(Long busModelId) {
        // The LinkedHashSet keeps entry order and drops duplicates when several entries point at
        // the same dimension.
        Set<Long> ids = new LinkedHashSet<>(16);
        if (IDUtils.isNull(busModelId)) {
            return ids;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension",
                new QFilter[]{new QFilter("id", "=", busModelId)});
        for (DynamicObject row : rows) {
            Long dimId = row.getLong("viewentry.dimension");
            // Rows whose dimension id fails IDUtils.isNotNull are skipped.
            if (IDUtils.isNotNull(dimId)) {
                ids.add(dimId);
            }
        }
        return ids;
    }

    /**
     * 业务模型引用的维度，按体系维度顺序
     */
    public static List<Dimension> getRefDim(Long busModelId, Collection<Dimension> dimensions) {
        List<Dimension> list = new ArrayList<>(16);
        if (dimensions == null) {
            return list;
        }
        // The result follows the order of the caller's dimensions, not the entry order, and a null
        // collection gives an empty list. Copying the ids into a HashSet makes each contains check
        // constant time.
        Set<Long> refIds = new HashSet<>(getRefDimIds(busModelId));
        for (Dimension dimension : dimensions) {
            if (refIds.contains(dimension.getId())) {
                list.add(dimension);
            }
        }
        return list;
    }

    /** 维度编码 -> 视图id（不含基础视图） */
    public static Map<String, Long> getViewIds(Long busModelId) {
        return getViewIds(busModelId, false);
    }

    /**
     * 维度编码 -> 视图id
     *
     * @param includeBase 是否包含基础视图（source = 1）
     */
    public static Map<String, Long> getViewIds(Long busModelId, boolean includeBase) {
        Map<String, Long> map = new LinkedHashMap<>(16);
        if (IDUtils.isNull(busModelId)) {
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_businessmodel",
                "viewentry.dimension as dimid, viewentry.view as viewid",
                new QFilter[]{new QFilter("id", "=", busModelId)});
        Map<Long, Long> dimToView = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            Long dimId = row.getLong("dimid");
            Long viewId = row.getLong("viewid");
            if (IDUtils.isNotNull(dimId) && IDUtils.isNotNull(viewId)) {
                // Only entries with both a dimension and a view are kept, and a later entry for
                // the same dimension overwrites the earlier view.
                dimToView.put(dimId, viewId);
            }
        }
        // With no usable entries, the two follow-up queries are skipped.
        if (dimToView.isEmpty()) {
            return map;
        }
        Map<Long, String> dimNumbers = new HashMap<>(dimToView.size() * 2);
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "id, number",
                new QFilter[]{new QFilter("id", "in", dimToView.keySet())})) {
            dimNumbers.put(dim.getLong("id"), dim.getString("number"));
        }
        Set<Long> baseViews = new HashSet<>(4);
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "id, source",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(dimToView.values()))})) {
            // A view counts as base only when its source field reads "1".
            if ("1".equals(view.getString("source"))) {
                baseViews.add(view.getLong("id"));
            }
        }
        for (Map.Entry<Long, Long> entry : dimToView.entrySet()) {
            String dimNumber = dimNumbers.get(entry.getKey());
            // An entry is dropped when its dimension has no number in epm_dimension, or when its
            // view is a base view and includeBase is false. Example: entries D1 to V1 (base) and
            // D2 to V2 with includeBase false give only the number of D2 mapped to V2.
            if (StringUtils.isEmpty(dimNumber) || (!includeBase && baseViews.contains(entry.getValue()))) {
                continue;
            }
            map.put(dimNumber, entry.getValue());
        }
        return map;
    }
}
