/*
 * Looks up dimension views (the eb_dimensionview entity and related tables) for models, datasets
 * and business models, and interprets maps of view ids keyed by dimension number, optionally
 * followed by "_" and a partition, such as "Entity_r". Instance methods run single ORM or SQL
 * queries, while static helpers pick a view id from such a map (partition key first, then plain
 * key, then a cached dataset lookup), prune a map by usage and layout position, and test leaf
 * status against an analysis view's base view. In these queries source "1" marks a base view, and
 * usage "1" marks an analysis view tied to a base view through baseview or fparentid. Many lookups
 * return 0 rather than null when nothing matches.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.factory.CacheGenFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @Classname DimensionViewServiceHelper
 * @Description 维度视图
 */
public class DimensionViewServiceHelper {

    /**
     * System dimensions for which getViewId returns null and isLeaf hands back the caller's flag
     * unchanged.
     */
    public static final Set<String> dimsWithoutView = Sets.newHashSet(
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber());


    private DimensionViewServiceHelper() {
    }

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final DimensionViewServiceHelper instance = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return instance;
    }

    /**
     * 查询所有包含memberIds中的viewIds
     */
    public List<Long> queryViewIdsByMemberId(List<Long> memberIds) {
        // Collects the id field of every eb_viewmember row whose memberid is in the list; no match
        // yields an empty list.
        List<Long> ids = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "DimensionViewServiceHelp.queryViewIdsByMemberId", "eb_viewmember", "id",
                new QFilter[]{
                        new QFilter("memberid", "in", memberIds)
                }, "");
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
    /**
     * 查询所有包含memberIds中的viewIds
     */
    public List<Long> queryViewIdsByMemberId(Long... memberIds) {
        // Same query as the List overload, taking the member ids as varargs.
        List<Long> ids = new ArrayList<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewIdsByMemberId",
                "eb_viewmember",
                "id",
                new QFilter[] { new QFilter("memberid", "in", memberIds) }, "");
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 查询所有包含dimIds中的viewIds
     *根据表eb_dimensionview表查询维度下的视图id
     */
    public Map<Long, Long> queryViewIdByDimIds(List<Long> dimIds) {
        // Maps dimension id to the id of its base view (source "1"); if a dimension has several
        // such rows, the last one read wins.
        Map<Long, Long> ids = new HashMap<>();
        QFilter qFilter = new QFilter("source", "=", "1");//source是‘‘基础视图‘
        QFilter qFilter1 = new QFilter("dimension", "in", dimIds);
        // 排除变动类型、内部公司、审计追踪
        QFilter qFilter2 = new QFilter("dimension.number", "not in", new String[]{SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.AuditTrail.getNumber()});

        DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewIdByDimIds", "eb_dimensionview",
                "id,dimension", new QFilter[]{qFilter, qFilter1, qFilter2}, "");
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                ids.put(row.getLong("dimension"), row.getLong("id"));
            }
        }
        // 未查到视图的维度默认为0
        for (Long dimId : dimIds) {
            // Example: dimIds [10, 20] where only 10 has base view 501 gives {10=501, 20=0}.
            ids.putIfAbsent(dimId, 0L);
        }
        return ids;
    }

    /**
     * 根据维度ID和模型ID查询要素的基础视图ID
     */
    public Long queryBaseViewId(Long modelId, Long dimensionId) {
        // Model, dimension and source "1" together pick the base view; 0 when none is found.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("source", "=", "1");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qfBuilder.toArray());
        if (object != null)
            return object.getLong("id");
        return 0L;
    }

    /**
     * 判断viewId 是否是【基础】视图
     */
    public boolean isBaseView(Long viewId) {
        // A null or 0 id, or an id with no record, is treated as a base view.
        if (viewId == null || viewId == 0)
            return true;
        DynamicObject object = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "source");
        if (object != null)
            return "1".equals(object.getString("source"));
        return true;
    }

    /*
    根据维度number和模型ID查询要素的基础视图ID
    用于系统维度的取数
    */
    public Long queryBaseViewIdByNumber(Long modelId, String dimnumber) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension.number", "=", dimnumber);
        qfBuilder.add("source", "=", "1");
        Long viewId = 0L;
        // Like queryBaseViewId but matches the dimension by number and reads through queryOne.
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview", "id", qfBuilder.toArray());
        if (object != null)
            viewId = object.getLong("id");
        return viewId;
    }


    /**
     * 根据维度视图ID和模型ID查询维成员变动类型公式
     */
    public Map<String, String> queryCTFormula(Long viewId, Long modelId) {
        // Keys are change-type tree ids as strings and values are formula names; rows with an
        // empty name are skipped and a repeated id keeps the last name.
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("entryentity_formul.formulview", "=", viewId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryFormula", "epm_changetypemembertree", "id,entryentity_formul.formulaname",
                new QFilter[]{qFilter, qFilter1}, "");
        for (Row row : dataSet) {
            if (StringUtils.isNotEmpty(row.getString("entryentity_formul.formulaname"))) {
                map.put(row.getString("id"), row.getString("entryentity_formul.formulaname"));
            }
        }
        return map;
    }


    /**
     * 根据模型ID 查询变动类型公式
     */
    public Map<String, String> queryCTFormulaByModel(Long modelId) {
        Map<String, String> map = new HashMap<>();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryFormula", "epm_changetypemembertree", "id,entryentity_formul.formulview,entryentity_formul.formulaname",
                new QFilter[]{qFilter}, "");
        for (Row row : dataSet) {
            if (StringUtils.isNotEmpty(row.getString("entryentity_formul.formulview"))
                    &&
                    StringUtils.isNotEmpty(row.getString("entryentity_formul.formulaname"))) {
                // Composite key of tree id and view id, e.g. tree 7 with formula view 9 gives
                // "7_9"; rows missing either the view or the name are skipped.
                map.put(row.getString("id") + "_" +
                        row.getString("entryentity_formul.formulview"), row.getString("entryentity_formul.formulaname"));
            }
        }
        return map;
    }

    /**
     * 根据变动类型树ID 查询eb_dimensionview ID
     */
    public Long getChangeTypeViewId(Long id) {
        // Reads the view field of the change-type tree record; 0 when the id matches nothing.
        DynamicObject object = QueryServiceHelper.queryOne("epm_changetypemembertree", "view", new QFilter[]{new QFilter("id", "=", id)});
        if (object != null)
            return object.getLong("view");
        return 0L;
    }

    public Long getICViewId(String number, Long modelId, Long dimensionId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dimension", "=", dimensionId);
        QFilter qFilter2 = new QFilter("number", "=", number);
        // The view number must match within the given model and dimension; 0 when none is found.
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (object != null)
            return object.getLong("id");
        return 0L;
    }

    /**
     * 根据视图id查询所有引用该视图的业务模型id
     */
    public List<Long> getBusModelOfRefView(Long viewId) {
        List<Long> busModelIds = new ArrayList<>(16);
        // Plain SQL on the EPM route, returning the fid of each t_eb_viewentry row that references
        // the view.
        DBRoute route = new DBRoute("EPM");
        String sql = "select fid from t_eb_viewentry where fviewid = ?";
        try (DataSet dataSet = DB.queryDataSet("getBusModelOfRefView", route, sql, new Object[]{viewId})) {
            for (Row row : dataSet) {
                busModelIds.add(row.getLong("fid"));
            }
        }
        return busModelIds;
    }

    /**
     * 根据业务单元视图查询对应的内部公司视图
     *
     * @param entViewId 业务单元视图ID
     * @return 内部公司视图ID
     */
    public long getIcEntViewIdByEntViewId(long entViewId) {

        // Unknown entity view ids return 0 before any second query is made.
        DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview","number,model", new QFilter[]{new QFilter("id", "=", entViewId)});
        if (object == null) {
            return 0L;
        }

        long modelId = object.getLong("model");
        // The internal-company view is found by name convention: entity view "V01" leads to
        // "IC_V01" under the InternalCompany dimension of the same model.
        String icViewNumber = "IC_" + object.getString("number");

        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension.number", "=", "InternalCompany");
        qfBuilder.add("number", "=", icViewNumber);
        DynamicObject object1 = QueryServiceHelper.queryOne("eb_dimensionview", "id", qfBuilder.toArray());
        if (object1 == null)
            return 0L;
        return object1.getLong("id");
    }

    public static Map<String, Long> getViewIds(Map<String, Long> dimViews, String partition) {
        // With either argument null the input map itself is returned, not a copy.
        if (dimViews == null || partition ==null) {
            return dimViews;
        }
        Map<String, Long> viewIds = new HashMap<>(16);
        dimViews.forEach((k, v) -> {
            // 不是多分区
            if (!k.contains("_")) {
                viewIds.put(k, v);
            }
            // 获取指定分区视图
            else if (k.contains("_") && k.endsWith("_" + partition)) {
                viewIds.put(k.substring(0, k.indexOf("_")), v);
            }
        });
        return viewIds;
    }

    public static Long getViewId(Map<String, Long> dimViews, String dimNumber,
                                 String partition){
        // Same lookup without a dataset fallback.
        return getViewId(dimViews, null, dimNumber, partition);
    }

    public static Long getViewId(Map<String, Long> dimensionViews ,Long dataSetId,String dimNumber,
                                 String partition){
        // Stays null for dimensions without views, and for an empty map with no dataset id; the
        // dataset path returns 0 when nothing is found.
        Long viewId = null;
        if (dimsWithoutView.contains(dimNumber)){
            return viewId;
        } else if (dimensionViews == null || dimensionViews.isEmpty()){
            if (IDUtils.isNotNull(dataSetId)){
                viewId = getViewId(dataSetId,dimNumber);
            }
        } else if (dimNumber != null && partition !=null && dimensionViews.containsKey(dimNumber+"_"+partition)){
            viewId = dimensionViews.get(dimNumber+"_"+partition);
        } else if (dimNumber != null && dimensionViews.containsKey(dimNumber)){
            viewId = dimensionViews.get(dimNumber);
        }else if (dataSetId != null){
            viewId = getViewId(dataSetId,dimNumber);
        }

        return viewId;
    }

    public static Long getViewId(Long dataSet, String dimensionNumber) {
        return getViewId(dataSet, dimensionNumber, true);
    }

    public static Long getViewId(Long dataSet, String dimensionNumber, boolean isAll) {
        Long viewId = null;
        if (dimensionNumber != null && !IDUtils.isNull(dataSet)) {
            // Dataset id, dimension number and flag are joined into one cache key, so each
            // combination is queried once and later served through getOrLoad.
            String dsDimViewKey = "dsDimView" + dataSet + dimensionNumber + isAll;
            return CacheGenFactory.getCommonCache().getOrLoad(dsDimViewKey, () -> {
                List<QFilter> filters = new ArrayList<>(16);
                filters.add(new QFilter("id", "=", dataSet));
                filters.add(new QFilter("businessmodel.viewentry.dimension.number", "=", dimensionNumber));
                // With isAll false only views of source "0" are considered, i.e. base views are
                // excluded.
                if (!isAll) {
                    filters.add(new QFilter("businessmodel.viewentry.view.source", "=", "0"));
                }

                String selectFields = "businessmodel.viewentry.view as viewId";
                DynamicObject dy = QueryServiceHelper.queryOne("eb_dataset", selectFields, filters.toArray(new QFilter[0]));
                if (dy != null) {
                    return dy.getLong("viewId");
                }
                // The loader stores 0 when no row matches, so later calls hit the cache instead of
                // the database.
                return 0L;
            });
        }
        return 0L;
    }

    public static Map<Long, String> getViewIdNumberByModelId(Long modelId) {
        // Every view of the model as id to number; ids are unique keys, so nothing collides.
        Map<Long, String> result = new HashMap<>(16);
        String selectFields = "id,number";
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_dimensionview", selectFields, new QFilter[]{
                    new QFilter("model", "=", modelId)});
        for (DynamicObject object : dys) {
            result.put(object.getLong("id"), object.getString("number"));
        }
        return result;
    }

    public static Long getViewIdByBusModelId(Long busModelId, String dimensionNumber) {
        Long viewId = null;
        // Dimensions without views return 0; a dimension with a view but no business-model entry
        // returns null.
        if (dimensionNumber != null && hasView(dimensionNumber)) {
            List<QFilter> filters = new ArrayList<>(16);
            filters.add(new QFilter("id", "=", busModelId));
            filters.add(new QFilter("viewentry.dimension.number", "=", dimensionNumber));
            String selectFields = "viewentry.view as viewId";
            DynamicObject dy = QueryServiceHelper.queryOne("eb_businessmodel", selectFields, filters.toArray(new QFilter[0]));
            if (dy != null) {
                viewId = dy.getLong("viewId");
            }
            return viewId;
        } else {
            return 0L;
        }
    }

    /**
     * 维度是否有视图
     */
    public static boolean hasView(String dimensionNumber) {
        return hasView(dimensionNumber, true);
    }

    /**
     * 维度是否有视图
     */
    public static boolean hasView(String dimensionNumber, boolean checkChangeType) {
        // A number outside the system enum counts as having a view; among system dimensions only
        // Entity, InternalCompany and, when checkChangeType is true, ChangeType do.
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimensionNumber);
        if (sysDimension == null) {
            return true;
        } else {
            return SysDimensionEnum.Entity == sysDimension
                    || (checkChangeType && SysDimensionEnum.ChangeType == sysDimension)
                    || SysDimensionEnum.InternalCompany == sysDimension;
        }
    }

    /**
     * Prunes the given map in place: the database first tells which view ids carry the usage, then
     * each entry is kept or removed by usage and by the layout lists in dimInfos.
     */
    public static void filterViewsByUsage(Map<String, Long> dimensionViews, String usage, Map<String, Collection<String>> dimInfos){
        if (dimensionViews == null || dimensionViews.size() <= 0){
            return;
        }

        // 以减代加
        Collection<Long> ids = dimensionViews.values();
        Set<Long> qualifiedIds = new HashSet<>(16);

        // View ids are bound before usage, matching the placeholder order of the "in" list
        // followed by "fusage = ?".
        List<Object> params = new ArrayList<>(ids);
        params.add(usage);
        try (DataSet ds = DB.queryDataSet("filterViewsByUsage", DBRoute.of("epm"), "select fid from t_eb_dimensionview where " +
                "fid in (" + SqlBatchUtils.getBatchParamsSql(ids.size()) + ") and fusage = ?", params.toArray())){
            while (ds.hasNext()){
                qualifiedIds.add(ds.next().getLong("fid"));
            }
        }

        // 表头维度
        Collection<String> pageViewDims = null;
        Collection<String> rowDims = null;
        Collection<String> colDims = null;
        Collection<String> rowColDims = null;

        // Without dimInfos all layout lists stay null and only the usage check removes entries.
        if (dimInfos != null){
            pageViewDims = dimInfos.get("pageViewDims");
            rowDims = dimInfos.get("rowDims");
            colDims = dimInfos.get("colDims");
            rowColDims = dimInfos.get("rowColDims");
        }

        Iterator<Map.Entry<String, Long>> iterator = dimensionViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // 变动类型不过滤
            if (!qualifiedIds.contains(entry.getValue()) && !entry.getKey().startsWith(SysDimensionEnum.ChangeType.getNumber())) {
                iterator.remove();
            } else {
                // 有分区
                if (entry.getKey().contains("_")) {
                    // The dimension number is the text before the first "_" of a partitioned key.
                    String dimNumber = entry.getKey().split("_")[0];
                    // 表头维度
                    if (pageViewDims != null && pageViewDims.contains(dimNumber)){
                        iterator.remove();
                    }
                    else if ((rowDims != null && rowDims.contains(dimNumber)) && !entry.getKey().startsWith(dimNumber + "_" + "r")){
                        iterator.remove();
                    }
                    else if ((colDims != null && colDims.contains(dimNumber)) && !entry.getKey().startsWith(dimNumber + "_" + "c")){
                        iterator.remove();
                    }
                    // rc
                    else if ((rowColDims != null && rowColDims.contains(dimNumber)) && !entry.getKey().startsWith(dimNumber + "_")){
                        iterator.remove();
                    }
                }
                // 无分区
                else {
                    String dimNumber = entry.getKey();
                    // 非表头维度、rc维度、r维度、c维度 都应该删除
                    if ((pageViewDims != null && !pageViewDims.contains(dimNumber))||
                            (rowColDims != null && rowColDims.contains(dimNumber)) ||
                            (rowDims != null && rowDims.contains(dimNumber)) ||
                            (colDims != null && colDims.contains(dimNumber))){
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 方案页签配置分析视图，usage=1
     */
    public static Set<Long> queryAnalyseViewIdByUse(long modelId, long editViewId, long dimId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("baseview", "=", editViewId);
        QFilter qFilter2 = new QFilter("usage", "=", "1");
        QFilter qFilter3 = new QFilter("dimension", "=", dimId);

        // With no edit view, the dimension's base view (source "1") replaces it; if none exists
        // the filter stays baseview = 0.
        if (editViewId == 0L) {
            DynamicObject object = QueryServiceHelper.queryOne("eb_dimensionview", "id",new QFilter[]{qFilter, qFilter3,
                    new QFilter("source", "=", "1")});
            if (object != null) {
                qFilter1 = new QFilter("baseview", "=", object.getLong("id"));
            }
        }

        // At most 1000 analysis view ids are returned, and duplicates collapse in the set.
        List<Object> analyseViewIds = QueryServiceHelper.queryPrimaryKeys("eb_dimensionview",
                new QFilter[] { qFilter, qFilter1, qFilter2 }, "", 1000);
        return new HashSet<>(IDUtils.toLongs(analyseViewIds));
    }

    public static Map<Long, Map<String, Long>> queryAllAnalyseView(long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);

        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        // Groups every view of the model under its base view id, and a view with no base view is
        // its own group. Each inner map holds number to id, including the base view itself.
        // Example: base B (id 1) and analysis A (id 2, baseview 1) give {1={B=1, A=2}}.
        QueryServiceHelper.query("eb_dimensionview", "id,number,baseview.id,baseview.number", new QFilter[] { qFilter }).forEach(obj -> {
            Long baseViewId = obj.getLong("baseview.id");
            String baseViewNumber = obj.getString("baseview.number");
            if(IDUtils.isEmptyLong(baseViewId)) {
                baseViewId = obj.getLong("id");
                baseViewNumber = obj.getString("number");
            }

            Map<String, Long> numberIdMap = result.computeIfAbsent(baseViewId, key -> new HashMap<>(16));
            numberIdMap.put(obj.getString("number"), obj.getLong("id"));
            numberIdMap.put(baseViewNumber, baseViewId);
        });
        return result;
    }

    public static boolean isLeaf(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViews, boolean isLeaf, String dimNumber, String memNumber,
                                 String partitionNum){

        // 不校验这些维度的叶子节点
        if (dimsWithoutView.contains(dimNumber)) {
            // No leaf check is made for these dimensions, so the caller's flag is returned as
            // given.
            return isLeaf;
        }

        // Can only turn true into false; a false flag or a null map is returned unchanged.
        if (isLeaf && dimensionViews != null) {
            Long viewId = null;
            if (partitionNum != null) {
                // The partition-specific view is tried first, then the plain dimension entry.
                viewId = dimensionViews.get(dimNumber + "_" + partitionNum);
            }
            if (viewId == null) {
                viewId = dimensionViews.get(dimNumber);
            }

            Dimension dimension;
            if (IDUtils.isNotNull(viewId) && (dimension = modelCacheHelper.getDimension(dimNumber)) != null) {
                View dimView = dimension.getView(viewId);
                // For an analysis view, leaf status comes from the member as it sits in the base
                // view; a member missing there counts as not a leaf.
                if (dimView != null && dimView.isAnalyseView()) {
                    Member member = modelCacheHelper.getMember(dimNumber, dimView.getBaseViewId(), memNumber);
                    if (member == null || !member.isLeaf()) {
                        isLeaf = false;
                    }
                }
            }
        }
        return isLeaf;
    }

    public static Map<Long, String> getAnalyseViews(Long modelId, Long viewId) {
        // When IDUtils.isNull holds for the view id, an immutable empty map is returned without a
        // query.
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyMap();
        }
        // Children of the view with usage '1' within the model; the LinkedHashMap keeps the row
        // order of the query.
        Map<Long, String> analyseViews = new LinkedHashMap<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fnumber from t_eb_dimensionview where fmodelid = ? and fparentid = ? and fusage = ?",
                modelId, viewId, '1');
        try (DataSet ds = DB.queryDataSet("queryAnalyseView", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    analyseViews.put(row.getLong("fid"), row.getString("fnumber"));
                }
            }
        }
        return analyseViews;
    }

    /**
     *获取视图及对应的所有分析视图
     */
    public static Map<String, Set<Long>> getViewIncludeAnalyse(Map<String, Long> views){
        // Fetches every view whose base view is any of the given views, together with its
        // dimension number.
        QFilter qFilter1 = new QFilter("baseview", "in", views.values());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dimensionview", "id,baseview,dimension.number as dimension", qFilter1.toArray());
        Map<String, Set<Long>> allViews = new HashMap<>(16);
        // Each input key starts its set with its own view id.
        for (Map.Entry<String, Long> entry : views.entrySet()) {
            Set<Long> set = allViews.getOrDefault(entry.getKey(), new HashSet<>(16));
            set.add(entry.getValue());
            allViews.put(entry.getKey(), set);
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            String dimension = dynamicObject.getString("dimension");
            // Analysis views are grouped by their dimension number, so they join an input entry
            // only when its key is that plain number; e.g. {Entity=5} with analysis view 8 based
            // on 5 gives {Entity=[5, 8]}, but a key "Entity_r" would leave 8 in a separate
            // "Entity" entry.
            Set<Long> analyseSet = allViews.getOrDefault(dimension, new HashSet<>(16));
            analyseSet.add(id);
            allViews.put(dimension, analyseSet);
        }
        return allViews;
    }

}
