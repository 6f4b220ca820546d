/*
 * Reads datasets from eb_dataset and answers questions about them by going through the owning
 * business model, using BusinessModelServiceHelper for the model object, the referenced dimensions
 * and the per-dataset dimension maps. loadDatasets is the shared first step, and when the dataset
 * is missing every method that calls it returns null or an empty collection. getDataSet hands off
 * to the model's cache context. listDimensionByDatasetId builds dimension objects from
 * epm_dimension and attaches each one's view id.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 数据集（eb_dataset：id、number、name、model、businessmodel）。
 * 数据集引用的维度即其业务模型引用的维度。
 */
public class DatasetServiceHelper {

    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    private DatasetServiceHelper() {
    }

    /**
     * loadDatasets and getAllDatasets both use these fields, so they read the same columns.
     */
    private static final String DATASET_FIELDS = "id, number, name, model, businessmodel";

    /** 数据集对象，不存在时返回null */
    public static DynamicObject loadDatasets(Long datasetId) {
        if (IDUtils.isNull(datasetId)) {
            return null;
        }
        // queryOne returns a single row or null, and callers treat null as not found.
        return QueryServiceHelper.queryOne("eb_dataset", DATASET_FIELDS,
                new QFilter[]{new QFilter("id", "=", datasetId)});
    }

    /** 数据集所属业务模型 */
    public static DynamicObject getBusModelObjByDataset(Long datasetId) {
        DynamicObject dataset = loadDatasets(datasetId);
        if (dataset == null) {
            return null;
        }
        // A dataset with no business model gives null instead of a query on an empty id.
        Long busModelId = dataset.getLong("businessmodel");
        if (IDUtils.isNull(busModelId)) {
            return null;
        }
        return QueryServiceHelper.queryOne("eb_businessmodel", "id, number, name",
                new QFilter[]{new QFilter("id", "=", busModelId)});
    }

    /** 数据集引用的维度，按体系维度顺序 */
    public static List<Dimension> getRefDim(Long datasetId, Collection<Dimension> dimensions) {
        DynamicObject dataset = loadDatasets(datasetId);
        if (dataset == null) {
            return new ArrayList<>();
        }
        // The dataset supplies only its business model id; BusinessModelServiceHelper.getRefDim
        // does the filtering and keeps the caller's order.
        return BusinessModelServiceHelper.getRefDim(dataset.getLong("businessmodel"), dimensions);
    }

    /** 以该基础视图为底层视图的分析视图 */
    public static List<Long> getAnalyzeViewIdByBaseViewId(Long baseViewId) {
        List<Long> ids = new ArrayList<>(2);
        if (IDUtils.isNull(baseViewId)) {
            return ids;
        }
        // Returns only views whose baseview is the given id and whose usage is "1".
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dimensionview", "id",
                new QFilter[]{new QFilter("baseview", "=", baseViewId), new QFilter("usage", "=", "1")});
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 体系下所有数据集 */
    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> list = new ArrayList<>(4);
        if (IDUtils.isNull(modelId)) {
            return list;
        }
        // Rows are ordered by number, and each becomes a cache Dataset that carries its model and
        // business model ids.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_dataset", DATASET_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)}, "number");
        for (DynamicObject row : rows) {
            Dataset dataset = new Dataset(row.getLong("id"), row.getString("number"), row.getString("name"));
            dataset.setModelId(row.getLong("model"));
            dataset.setBusModelId(row.getLong("businessmodel"));
            list.add(dataset);
        }
        return list;
    }

    /** 业务模型下：数据集id -> 引用的维度id */
    public static Map<Long, Set<Long>> getDataSettDimMap(Long busModelId) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>(4);
        // Each dataset of the business model gets its own copy of the same dimension id set, so
        // changing one set leaves the others alone. Example: two datasets and dimensions D1 and D2
        // give S1 mapped to {D1, D2} and S2 mapped to {D1, D2}.
        Set<Long> dimIds = BusinessModelServiceHelper.getRefDimIds(busModelId);
        for (Long datasetId : BusinessModelServiceHelper.getInstance().queryDataSetIds(busModelId)) {
            map.put(datasetId, new LinkedHashSet<>(dimIds));
        }
        return map;
    }

    /** 缓存的数据集（含业务模型、维度、视图、cube 编码），不存在时为 null */
    public Dataset getDataSet(Long datasetId) {
        DynamicObject obj = loadDatasets(datasetId);
        if (obj == null) {
            return null;
        }
        // The dataset row is read only to find its model, and the returned object comes from that
        // model's cache context, which is created if needed.
        return kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(obj.getLong("model")).getDataSet(datasetId);
    }

    /** 数据集引用的维度信息 */
    public List<kd.epm.eb.common.model.Dimension> listDimensionByDatasetId(Long datasetId) {
        List<kd.epm.eb.common.model.Dimension> list = new ArrayList<>(16);
        DynamicObject dataset = loadDatasets(datasetId);
        if (dataset == null) {
            return list;
        }
        Set<Long> dimIds = BusinessModelServiceHelper.getRefDimIds(dataset.getLong("businessmodel"));
        if (dimIds.isEmpty()) {
            return list;
        }
        // Dimensions are read by id and ordered by dseq, then number, whatever the entry order.
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_dimension",
                "id, name, number, shortnumber, membermodel, fieldmapped",
                new QFilter[]{new QFilter("id", "in", dimIds)}, "dseq, number");
        // includeBase is true so base views are mapped as well; a dimension without a view entry
        // gets view id 0.
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(dataset.getLong("businessmodel"), true);
        for (DynamicObject row : rows) {
            kd.epm.eb.common.model.Dimension dim = kd.epm.eb.common.model.Dimension.of(row);
            Long viewId = viewIds.get(dim.getNumber());
            dim.setViewId(viewId == null ? 0L : viewId);
            list.add(dim);
        }
        return list;
    }
}
