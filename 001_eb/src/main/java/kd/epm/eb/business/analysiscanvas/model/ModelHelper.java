/*
 * Reads and writes card models stored as JSON in a card's c object, and converts between
 * per-dimension member maps and MembersKey arrays. getModel and updateModel key each model by its
 * uncapitalized simple class name, so the class and its stored key stay in step; split configs
 * live in a separate array under splitConfigs. Filter selectors, dimension views and member scopes
 * become plain maps and member lists for the data services. transToMembersKey and transToMemberMap
 * share one layout, with slot 0 empty and slot i+1 holding the member of the i-th dataset
 * dimension, so both must be given the same sorted dimension list.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 卡片 JSON 与模型的绑定，以及成员键的转换
 * <p>
 * 卡片模型保存在 CustomItem.c 中，键为模型类名首字母小写（varModel、chartModel、predictModel、tableModel），
 * 分割配置保存在 splitConfigs 中；过滤器卡片的 selectorModel 为 {dim, mem, items:[绑定的卡片id]}。
 * 成员键 MembersKey 的第 0 位留空，之后依次为数据集维度顺序的成员编码。
 */
public class ModelHelper {

    public static final String KEY_SPLIT_CONFIGS = "splitConfigs";
    public static final String KEY_SELECTOR = "selectorModel";
    /**
     * Joins key members in getMemberKeyStr; for example, keys [null, "A", "B"] give "A!B".
     */
    private static final String KEY_SEPARATOR = "!";

    private ModelHelper() {
    }

    /**
     * The key under which a model class is stored in c; for example, ChartModel maps to
     * "chartModel".
     */
    public static String getModelKey(Class<?> clazz) {
        return StringUtils.uncapitalize(clazz.getSimpleName());
    }

    public static <T> T getModel(CustomItem item, Class<T> clazz) {
        JSONObject c = item.getC();
        // A missing c object and a missing entry for the class key both throw below, so callers
        // never receive null; the message carries the card id.
        T model = c == null ? null : c.getObject(getModelKey(clazz), clazz);
        if (model == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("控件[%1]缺少配置，请重新配置。",
                    "AnalysisService_1", "epm-eb-business", item.getId()));
        }
        return model;
    }

    /**
     * Creates c on the first write. The model is converted with JSON.toJSON and replaces any
     * earlier entry under the same class key, so the expected order is getModel, change the model,
     * then updateModel.
     */
    public static void updateModel(CustomItem item, Object model) {
        JSONObject c = item.getC();
        if (c == null) {
            c = new JSONObject();
            item.setC(c);
        }
        c.put(getModelKey(model.getClass()), JSON.toJSON(model));
    }

    /**
     * Returns a new empty list when c or the array is missing, so callers can iterate it and later
     * hand it to putSplitConfigs without null checks.
     */
    public static List<SplitConfig> getSplitConfigs(CustomItem item) {
        JSONObject c = item.getC();
        if (c == null) {
            return new ArrayList<>(0);
        }
        JSONArray array = c.getJSONArray(KEY_SPLIT_CONFIGS);
        if (array == null) {
            return new ArrayList<>(0);
        }
        return array.toJavaList(SplitConfig.class);
    }

    /**
     * Replaces the whole splitConfigs array, creating c if needed.
     */
    public static void putSplitConfigs(CustomItem item, List<SplitConfig> splitConfigs) {
        JSONObject c = item.getC();
        if (c == null) {
            c = new JSONObject();
            item.setC(c);
        }
        c.put(KEY_SPLIT_CONFIGS, JSON.toJSON(splitConfigs));
    }

    /**
     * 取过滤器中对该卡片生效的维度成员
     *
     * @param itemId         卡片id
     * @param filterItemList 过滤器卡片
     * @return 维度编码 -> 成员编码
     */
    public static Map<String, String> getFilterFromSelector(String itemId, List<CustomItem> filterItemList) {
        Map<String, String> filterDim = new HashMap<>(8);
        if (filterItemList == null) {
            return filterDim;
        }
        for (CustomItem filterItem : filterItemList) {
            JSONObject c = filterItem.getC();
            if (c == null) {
                continue;
            }
            JSONObject selector = c.getJSONObject(KEY_SELECTOR);
            if (selector == null) {
                continue;
            }
            JSONArray items = selector.getJSONArray("items");
            // A selector with no items, or an empty items list, applies to every card; otherwise
            // it applies only to the card ids it lists.
            if (items != null && !items.isEmpty() && !items.contains(itemId)) {
                continue;
            }
            String dim = selector.getString("dim");
            String mem = selector.getString("mem");
            // Selectors missing dim or mem are skipped. When two selectors share a dimension, the
            // later one in the list wins because put replaces the value.
            if (StringUtils.isNotBlank(dim) && StringUtils.isNotBlank(mem)) {
                filterDim.put(dim, mem);
            }
        }
        return filterDim;
    }

    /**
     * 维度视图：{维度编码: 视图id}，视图也可以是 {id: 视图id}
     */
    public static Map<String, Long> getViewMap(JSONObject dimensionViews) {
        Map<String, Long> viewMap = new HashMap<>(16);
        if (dimensionViews == null) {
            return viewMap;
        }
        // Dimensions whose view resolves to 0 are left out, so an absent key in the result means
        // no view.
        dimensionViews.keySet().forEach(dim -> {
            long viewId = getViewId(dim, dimensionViews);
            if (viewId != 0L) {
                viewMap.put(dim, viewId);
            }
        });
        return viewMap;
    }

    /**
     * Returns 0 when either argument is null, the key is absent, the value is blank, or
     * IDUtils.toLong yields null. When the value is a JSONObject, its id field is read instead, as
     * in {"Entity": {"id": ...}}.
     */
    public static long getViewId(String dimNumber, JSONObject dimensionViews) {
        if (dimensionViews == null || dimNumber == null) {
            return 0L;
        }
        Object view = dimensionViews.get(dimNumber);
        if (view instanceof JSONObject) {
            view = ((JSONObject) view).get("id");
        }
        if (view == null || StringUtils.isBlank(view.toString())) {
            return 0L;
        }
        Long viewId = IDUtils.toLong(view);
        return viewId == null ? 0L : viewId;
    }

    /**
     * 未给成员的维度使用默认（None）成员
     */
    public static void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList,
                                      IModelCacheHelper modelCache) {
        // Changes queryCellMap in place. Only dimensions listed in sortedDimList are checked, and
        // each blank one takes its dimension's none member number from the cache.
        for (String dimNumber : sortedDimList) {
            if (StringUtils.isBlank(queryCellMap.get(dimNumber))) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                queryCellMap.put(dimNumber, dimension.getNoneNumber());
            }
        }
    }

    public static MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList,
                                               IModelCacheHelper modelCache) {
        // The array has one slot more than there are dimensions, so slot 0 stays null. For
        // example, dimensions [Entity, Metric] with map {Metric: "m1"} give [null, Entity's none
        // number, "m1"].
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            Object memNumber = cellMemberMap.get(dimNumber);
            if (memNumber == null || StringUtils.isBlank(memNumber.toString())) {
                keys[i + 1] = modelCache.getDimension(dimNumber).getNoneNumber();
            } else {
                keys[i + 1] = memNumber.toString();
            }
        }
        return new MembersKey(keys);
    }

    public static Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        // Returns null when the key length is not the dimension count plus one. This stops a key
        // built for another dataset from being misread.
        if (membersKeys == null || membersKeys.length != sortedDimList.size() + 1) {
            return null;
        }
        // A LinkedHashMap keeps the entries in dataset dimension order; null members stay null
        // instead of becoming "null".
        Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
        for (int i = 0; i < sortedDimList.size(); i++) {
            Object key = membersKeys[i + 1];
            memberMap.put(sortedDimList.get(i), key == null ? null : key.toString());
        }
        return memberMap;
    }

    public static String getMemberKeyStr(Object[] keys) {
        StringBuilder builder = new StringBuilder();
        // Starts at 1 to skip the empty slot, and places the separator before every member after
        // the first; a null member is appended as "null".
        for (int i = 1; i < keys.length; i++) {
            if (i > 1) {
                builder.append(KEY_SEPARATOR);
            }
            builder.append(keys[i]);
        }
        return builder.toString();
    }

    /**
     * 单元格指标成员的数据类型
     */
    public static String getMetricType(Map<String, String> memberMap, IModelCacheHelper modelCache) {
        // Returns null when the map has no metric member or the cache does not know it; the lookup
        // uses no dimension view.
        String metricNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        if (StringUtils.isBlank(metricNumber)) {
            return null;
        }
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
        return metric == null ? null : metric.getDatatype();
    }

    /**
     * 是否为实明细成员：视图中的成员存在，且在基础视图中也是明细
     */
    public static boolean isRealLeaf(IModelCacheHelper modelCache, Map<String, Long> baseViewMap, String dimNumber,
                                     Member member) {
        // A member that is a leaf only in the chosen view does not count: the same number must
        // also be a leaf when looked up with the dimension's base view. A null view id is used
        // when there is no base view map or no entry for the dimension.
        if (member == null || !member.isLeaf()) {
            return false;
        }
        Long baseViewId = baseViewMap == null ? null : baseViewMap.get(dimNumber);
        Member baseMember = modelCache.getMember(dimNumber, baseViewId, member.getNumber());
        return baseMember != null && baseMember.isLeaf();
    }

    /**
     * 按成员及范围展开维度成员，按编码去重并保持顺序
     */
    public static List<Member> expandMembers(IModelCacheHelper modelCache, String dim, long viewId,
                                             List<MemberModel> mems) {
        // A null mems gives an empty list. The first occurrence of each number wins, so
        // overlapping scopes, such as a parent range plus one of its children, add each member
        // once, in the order the cache returns them.
        List<Member> members = new ArrayList<>(16);
        if (mems == null) {
            return members;
        }
        Set<String> added = new HashSet<>(16);
        for (MemberModel mem : mems) {
            for (Member member : modelCache.getMember(dim, viewId, mem.getNum(), mem.getScope())) {
                if (added.add(member.getNumber())) {
                    members.add(member);
                }
            }
        }
        return members;
    }
}
