/*
 * Static helpers for budget models. They look up dimension members, dimensions, models, business
 * models and datasets through the query services. They also read per-model parameter settings and
 * fall back to a supplier when a value is not stored, and they hold variable import and export
 * contexts in ThreadCache. Most of the parameter readers delegate to
 * ParamServiceHelper.queryParam, passing node ids, a field key and a default supplier.
 * getParamSetting and getParamSettingMap do the same job themselves, with SQL over
 * t_eb_param_setting and JSON deserialization. The context helpers share fixed ThreadCache keys,
 * so a put must come before the matching get, and a remove clears the entry.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Holds only static methods and keeps no fields; the ThreadCache entries used by the context
 * helpers are the only shared state.
 */
public class CommonUtils {


    /**
     * Matches on model id, dimension id and member number against the entity named by
     * dimension.getMemberModel(). It returns null when no row matches. Otherwise it builds a
     * Member from id, name and number and adds the leaf flag and long number.
     */
    public static Member getMemberByNumber(Dimension dimension, long modelId,String dimMemNumber){
        String  selectFiled = "id,name,number,longnumber,isleaf";

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        qfBuilder.add(new QFilter("dimension", "=", dimension.getId()));
        qfBuilder.add(new QFilter("number", "=", dimMemNumber));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(dimension.getMemberModel(), selectFiled, qfBuilder.toArrays());
        Member _member = null;
        if (dynamicObject != null) {
            _member = new Member(dynamicObject.getLong("id"),dynamicObject.getString("name"),dynamicObject.getString("number"));
            _member.setLeaf(dynamicObject.getBoolean("isleaf"));
            _member.setLongNumber(dynamicObject.getString("longnumber"));
        }
        return _member;
    }

    /**
     * Returns true only when the model's reporttype is exactly "7" or "6". Any other value,
     * including null, gives false.
     */
    public static Boolean hasBusinessModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if (!"7".equals(reporttype) && !"6".equals(reporttype)) {
            return false;
        }
        return true;
    }
    /**
     * Returns true only for reporttype "7".
     */
    public static boolean isBgmdModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if(reporttype.equals("7")){
            return true;
        }
        return false;
    }
    /**
     * Returns true only for reporttype "6"; a null reporttype gives false because the literal is
     * on the left.
     */
    public static boolean isBgModel(Long id) {
        DynamicObject model_new = ModelUtils.getModel(id);
        String reporttype = model_new.getString("reporttype");
        if("6".equals(reporttype)){
            return true;
        }
        return false;
    }

    /**
     * Keeps the order of getAllDimension, so the numbers come out in dseq order.
     */
    public static List<String> getAllDimNumber(Long modelId) {
        List<Dimension> allDimension = getAllDimension(modelId);
        List<String> allDimNumber = new ArrayList<String>(16);
        for (Dimension dimension : allDimension) {
            allDimNumber.add(dimension.getNumber());
        }
        return allDimNumber;
    }

    /**
     * Reads the model's epm_dimension rows sorted by dseq and builds a Dimension from each one.
     * The try-with-resources closes the DataSet. A model without dimensions yields an empty list;
     * the exception is raised only when the query returns no DataSet at all.
     */
    public static List<Dimension> getAllDimension(Long modelId){
        List<Dimension> list = new ArrayList<Dimension>(16);
        try (DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_dimension",
                    "id,name,number",
                    new QFilter[]{new QFilter("model", "=", modelId)},  "dseq")) {
            if (rows == null) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u7ef4\u5ea6\u4e0d\u5b58\u5728,\u8bf7\u68c0\u67e5", "CommonUtils_0", "epm-eb-common", new Object[0]));
            }
            Row row = null;
            while (rows.hasNext()) {
                row=rows.next();
                list.add(new Dimension(row.getLong("id"), row.getString("name"), row.getString("number")));
            }
        }
        return list;
    }

    /**
     * Returns businessmodel.id from the eb_bgmcontroldimension record of the model. It returns 0L
     * both when no record exists and when the stored id is 0, so callers must treat 0 as "none".
     */
    public static Long getBussnessModel(Long modelId) {
        QFBuilder builder = new QFBuilder();
        builder . add(new QFilter("model", "=", modelId));
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        //(通过投控模型找业务模型)
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_bgmcontroldimension", fields, builder.toArrays());
        if (dynamicObject != null) {
            long aLong = dynamicObject.getLong("businessmodel.id");
            if (aLong != 0) {
                return aLong;
            }
        }
        return 0L;
    }
        /**
         * Finds the model by shownumber and requires exactly one match: zero rows and more than
         * one row each throw a KDBizException. The single row is wrapped in a BizModel, and its
         * dimensions are then loaded by model id.
         */
        public static BizModel getModel(String modelNumber){
        BizModel bizModel = null;
        String  selectFiled = "id,name,number,shownumber";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("shownumber", "=", modelNumber));
        DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled, qfBuilder.toArrays());
        if (objectDynamicObject != null && objectDynamicObject.size() > 0) {
            if (objectDynamicObject.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u4e24\u4e2a\u76f8\u540c\u7f16\u7801\u7684\u4f53\u7cfb,\u8bf7\u786e\u8ba4\u6570\u636e\u7684\u6b63\u786e\u6027\u3002", "CommonUtils_1", "epm-eb-common", new Object[0]));
            }
            bizModel = new BizModel((DynamicObject)objectDynamicObject.get(0));
            bizModel.setDimension(BgDimensionServiceHelper.getDimensionByModel(bizModel.getId()));
        } else {
            throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u76f8\u5e94\u7684\u4f53\u7cfb\uff0c\u8bf7\u68c0\u67e5\u4f53\u7cfb\u7f16\u7801\u662f\u5426\u6b63\u786e", "CommonUtils_2", "epm-eb-common", new Object[0]));
        }
        return bizModel;
        }
    /**
     * Uses the same one-match rule as getModel, but returns the raw row, including reporttype and
     * datasource, without loading dimensions.
     */
    public static DynamicObject getModel_d(String modelNumber){
        BizModel bizModel = null;
        String  selectFiled = "id,name,number,shownumber,reporttype,datasource";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("shownumber", "=", modelNumber));
        DynamicObjectCollection objectDynamicObject = QueryServiceHelper.query("epm_model", selectFiled, qfBuilder.toArrays());
        if (objectDynamicObject != null && objectDynamicObject.size() > 0) {
            if (objectDynamicObject.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u4e24\u4e2a\u76f8\u540c\u7f16\u7801\u7684\u4f53\u7cfb,\u8bf7\u786e\u8ba4\u6570\u636e\u7684\u6b63\u786e\u6027\u3002", "CommonUtils_1", "epm-eb-common", new Object[0]));
            }
            return (DynamicObject)objectDynamicObject.get(0);
        } else {
            throw new KDBizException(ResManager.loadKDString("\u4e0d\u5b58\u5728\u76f8\u5e94\u7684\u4f53\u7cfb\uff0c\u8bf7\u68c0\u67e5\u4f53\u7cfb\u7f16\u7801\u662f\u5426\u6b63\u786e", "CommonUtils_2", "epm-eb-common", new Object[0]));
        }

    }
    /**
     * Maps each eb_dataset id of the model to its businessmodel value; with HashMap, ordering is
     * not kept.
     */
    public static Map<Long, Long> getAllBusmodelandDataset(Long modelId){
        Map<Long, Long> map = new HashMap<Long, Long>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id,businessmodel,model", qfBuilder.toArrays());
        for (DynamicObject dynamicObject : query) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getLong("businessmodel"));
        }
        return map;
    }

    /**
     * Builds an AdjustParam from the node 12 setting map. When the map is null, the returned
     * object has no model id or flags set. adjust, approveeditnoleafcell and approveedit default
     * to false, while adjustleaf is left untouched when absent.
     */
    public static AdjustParam getAdjustParam(Long modelId){
        AdjustParam adjustParam =new AdjustParam();
        Map<String, Object> paramMap = ParamServiceHelper.queryParamSettingMap(modelId, 12L);
        if (paramMap!=null) {
            adjustParam.setModelId(modelId);
            if(paramMap.get("adjust")!=null){
                adjustParam.setAdjust((Boolean)paramMap.get("adjust"));
            }else {
                adjustParam.setAdjust(false);
            }
            if(paramMap.get("approveeditnoleafcell")!=null){
                adjustParam.setApproveeditnoleafcell((Boolean)paramMap.get("approveeditnoleafcell"));
            }else {
                adjustParam.setApproveeditnoleafcell(false);
            }
            if(paramMap.get("adjustleaf")!=null){
                adjustParam.setAdjustleaf((Boolean)paramMap.get("adjustleaf"));
            }
            if(paramMap.get("approveedit")!=null){
                // approveedit may be stored as a Boolean or as a String. For a String, only "1"
                // means true, so "true" or "0" both give false.
                if(paramMap.get("approveedit") instanceof Boolean){
                    adjustParam.setApproveedit((Boolean)paramMap.get("approveedit"));
                }else {
                    String str = (String)paramMap.get("approveedit");
                    if("1".equals(str)){
                        adjustParam.setApproveedit(true);
                    }else {
                        adjustParam.setApproveedit(false);
                    }
                }
            }else {
                adjustParam.setApproveedit(false);
            }
            String adjustnotleaf = "";
            if(paramMap.get("adjustnotleaf")!=null){
                adjustnotleaf = (String)paramMap.get("adjustnotleaf");
            }
            // The comma list is split and empty pieces are dropped, e.g. "A,,B," gives [A, B].
            // Dims are set only when the string is non-empty.
            if(StringUtils.isNotEmpty(adjustnotleaf)){
                String[] dims = adjustnotleaf.split(",");
                List<String> dimList = new ArrayList<String>(dims.length);
                for (String dim : dims) {
                    if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(dim)){
                        dimList.add(dim);
                    }
                }
                adjustParam.setDims(dimList);
            }
            return adjustParam;
        }
        return adjustParam;
    }

    /**
     * 审核才能调整的参数
     * @param modelId
     * @return
     */
    public static boolean approveAdjust(Long modelId){
        // Reads key adjust from node 12, falling back to false.
        return (boolean)ParamServiceHelper.queryParam(modelId, 12L, "adjust", () -> false);
    }

    /**
     * 编制可编辑非末级单元格
     * @param modelId
     * @return
     */
    public static boolean editNoLeafCell(Long modelId){
        // Looks the key up across nodes 11 and 16, falling back to false.
        return (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(11L, 16L), "editnoleafcell", () -> false);
    }

    /**
     * 编制按钮 重算按钮可见性
     * @param modelId
     * @return
     */
    public static boolean btnReCalcVisible(Long modelId){
        return   (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(11L,16L), "btnrecalcvisible", () -> false );
    }

    /**
     * 编制审核可编辑非末级单元格
     * @param modelId
     * @return
     */
    public static boolean approveEditNoLeafCell(Long modelId){
        return (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(12L, 14L), "approveeditnoleafcell", () -> false);
    }

    public static String getReportColorType(Long modelId) {
        // Returns a String, and "1" is used when no value is stored.
        return ParamServiceHelper.queryParam(modelId, Arrays.asList(11L,16L), "reportcolor", () -> "1");
    }


    /**
     * Resolves a view to its base view by one lookup only. For example, view 5 with baseview 3
     * gives 3. A null or 0 id, a missing record, or baseview 0 returns the input unchanged.
     */
    public static Long changeViewId(Long viewId) {
        if (viewId == null || viewId == 0) {
            return viewId;
        }
        QFilter qFilter = new QFilter("id", "=", viewId);
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "baseview", qFilter.toArray());
        if (view == null) {
            return viewId;
        }
        if (view.getLong("baseview") != 0) {
            return view.getLong("baseview");
        }
        return viewId;
    }

    /**
     * @param val 替换特殊字符
     * @param replace 替换后的字符
     */
    public static String filterSpecialCharacter(String val,String replace){
        // Splits on the characters [ ] " { } ; and joins the pieces with replace. With "_":
        // "a[b]c" gives "a_b_c", "a[]b" gives "a__b" and ";a" gives "_a". "ab;" gives "ab",
        // because split drops trailing empty pieces. Null or empty input is returned as is.
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(val)){
            String regEx = "[\\[\\]\"{};]";
            String[] split = val.split(regEx);
            return String.join(replace,split);
        }
        return val;
    }
    /**
     * @param formId
     * @param fieldKey 字段名称
     * @return 字段默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier<T> supplier) {
        // The supplier is used when the entity has no such property or the property has no
        // default. The cast is unchecked, so a mismatched T fails only where the caller uses the
        // value.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicProperty property = dataEntityType.getProperty(fieldKey);
        if (property == null) {
            return supplier.get();
        }
        Object defaultValue = property.getDefaultValue();
        if (defaultValue == null) {
            return supplier.get();
        }
        return (T)defaultValue;
    }

    /**
     * 机构/日期/编码类字段权限管控开关查询 默认取checkF7
     * @param modelId
     * @param checkF7
     * @return true 基础数据管控 false F7过滤
     */
    public static boolean checkVBudDataPerm(Long modelId, boolean checkF7){
        // checkF7 picks the key and also acts as the default: when nothing is stored,
        // checkmembperm1 reads as true and checkmembperm2 as false.
        String fieldKey = checkF7 ? "checkmembperm1":"checkmembperm2";
        return (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(22L, 24L), fieldKey, () -> checkF7);
    }

    /**
     * BCM取数数据权限检查开关 默认false
     * @param modelId
     * @param isSetting
     * @return
     */
    public static boolean checkBcmJCDataPerm(Long modelId, boolean isSetting){
        // isSetting picks checkbcmperm1 or checkbcmperm2, and both default to false.
        String fieldKey = isSetting ? "checkbcmperm1":"checkbcmperm2";
        return (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(22L, 24L), fieldKey, () -> false);
    }

    /**
     * 集成取数编制检查是否锁定 默认true 锁定
     * @param modelId
     * @return
     */
    public static boolean integraitonDatalock(Long modelId){
        // Defaults to true, so a missing setting counts as locked.
        return   (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(22L, 24L), "checkdatalock", () -> true );
    }

    /**
     * 集成取数编制取数不启用动态默认启用原有设计
     * @param modelId
     * @return
     */
    public static boolean integraitonFilterswitch(Long modelId){
        return   (boolean)ParamServiceHelper.queryParam(modelId, Arrays.asList(22L, 24L), "entityfilterswitch", () -> false );
    }

    /**
     * 集成取数设置界面机构分页默认值20
     * @param modelId
     * @return
     */
    public static Integer integraitonOrgPageSize(Long modelId){
        // Returns an Integer page size, and 20 is used when nothing is stored.
        return   ParamServiceHelper.queryParam(modelId, Arrays.asList(22L, 24L), "orgpagesize", () -> 20 );
    }

    /**
     * 变量导入导出获取表单上下文
     * @return VarExportContext
     */
    public static VarExportContext getVarExportContext(){
        // Reads the entry stored by putVarExportContext under the same key, so it must run after
        // that put.
        return (VarExportContext)ThreadCache.get("VarExportContext");
    }
    public static void removeVarExportContext(){
        ThreadCache.remove("VarExportContext");
    }
    public static void putVarExportContext(VarExportContext varExportContext){
        ThreadCache.put("VarExportContext",varExportContext);
    }
    /**
     * 变量导入导出获取表单上下文
     * @return VarImportContext
     */
    public static VarImportContext getVarImportContext(){
        // Pairs with putVarImportContext through the key VarImportContext.
        return (VarImportContext)ThreadCache.get("VarImportContext");
    }
    public static void removeVarImportContext(){
        ThreadCache.remove("VarImportContext");
    }
    public static void putVarImportContext(VarImportContext varExportContext){
        ThreadCache.put("VarImportContext",varExportContext);
    }

    /**
     * 资源申报支持单据级别调用编码规则开关
     */
    public static boolean applybillruleswitch(Long modelId){
        // Unlike the readers above, this one goes through getParamSetting, which reads
        // t_eb_param_setting directly for node 10 and defaults to true.
        return (boolean)getParamSetting(modelId, Collections.singletonList(10L), "applybillruleswitch", () -> true);
    }
    /**
     * The default supplier returns null, so an absent key yields null. Unboxing that into a
     * primitive at the call site throws a NullPointerException.
     */
    public static <T> T getParamSetting(Long modelId, List<Long> nodeIds, String fieldKey){
        return getParamSetting(modelId , nodeIds, fieldKey, () -> null);
    }
    /**
     * The supplier runs only when there is no setting map or the key is missing. A stored value is
     * cast to T without a check.
     */
    public static <T> T getParamSetting(Long modelId, List<Long> nodeIds, String fieldKey, Supplier<T> defaultValue){
        Map<String,Object> paramSettingMap = getParamSettingMap(modelId, nodeIds);
        if (paramSettingMap == null) {
            return defaultValue.get();
        }
        Object object = paramSettingMap.get(fieldKey);
        if (object == null) {
            return defaultValue.get();
        }
        return (T)object;
    }
    /**
     * Selects fparams for the model across all the given node ids, using an IN clause.
     */
    public static Map<String,Object> getParamSettingMap(Long modelId, List<Long> nodeIds){
        String paramJson = "";
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fparams from t_eb_param_setting where ");
        sql.appendIn("fnodeid",nodeIds.toArray());
        sql.append(" and fmodelid = ?", modelId);
        try(DataSet ds = DB.queryDataSet("queryParamSetting", BgBaseConstant.epm, sql)){
            // Every row overwrites paramJson, so when several nodes have rows, only the last row
            // read is parsed. The SQL has no ORDER BY, so which row comes last is not fixed.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        }
        // No rows, or an empty fparams, returns null, which getParamSetting turns into its
        // default.
        if(StringUtils.isNotEmpty(paramJson)){
            return SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return null;
    }
}
