/*
 * Reads each model's control parameters, which are stored as JSON in the parameter setting table
 * under a parameter tree node code, and answers flag and value questions about adjustment,
 * redistribution and budget control. Most getters pick a node code, either through getCode for
 * adjustment or redistribution forms or the budget control code directly. They then call
 * getParamMap to parse the JSON into a Map and read one key, falling back to a default when the
 * map or key is absent. getBalanceCheckPrecisionByModelSet batches the lookup through
 * getParamMapByModelIdSet. The last two methods instead ask ParamServiceHelper under a node id
 * chosen by the cached model's report type.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ControlParamsSettingUtil {

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private ControlParamsSettingUtil() {
        super();
    }

    /**
     * 获取控制台参数书是否按单下达
     */
    public static boolean isOnOrder(Long modelId, String formType) {
        boolean onOrder = false;
        // The expense-budget flag is fixed to true, so this reads EB_ADJUST for form type "1" and
        // EB_REDISTRIBUTE for anything else.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ControlParamsSettingUtil.getCode(formType, true));
        if (Objects.nonNull(paramMap)) {
            // Only a stored Boolean TRUE counts; a missing key or a string "true" gives false.
            onOrder = Boolean.TRUE.equals(paramMap.get("on_order")) ? true : false;
        }
        return onOrder;
    }

    /**
     * 查询审计轨迹
     */
    public static String getAuditTrail(Long modelId, String formType, boolean isExpenseBudget) {
        // Default returned when there is no setting row or no adjust_small entry; an adjust_small
        // entry without a number key yields null instead.
        String auditTrail = "EntityInput";
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ControlParamsSettingUtil.getCode(formType, isExpenseBudget));
        if (Objects.nonNull(paramMap)) {
            Map adjustSmallMap = (Map) paramMap.get("adjust_small");
            if (adjustSmallMap != null)
                auditTrail = (String) adjustSmallMap.get("number");
        }
        return auditTrail;
    }

    /**
     * 查询审计轨迹(显示)
     */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isExpenseBudget) {
        // Same lookup as getAuditTrail but on adjust_show, with its own default.
        String auditTrail = "ATTotal";
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ControlParamsSettingUtil.getCode(formType, isExpenseBudget));
        if (Objects.nonNull(paramMap)) {
            Map adjustShowMap = (Map) paramMap.get("adjust_show");
            if (adjustShowMap != null)
                auditTrail = (String) adjustShowMap.get("number");
        }
        return auditTrail;
    }

    /**
     * 是否开启允许减少调整/再分配单
     */
    public static boolean isOpenReduceBill(Long modelId) {
        boolean isOpenReduce = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        if (Objects.nonNull(paramMap)) {
            // True when either reduce flag is on, so the result does not depend on which bill type
            // the caller has.
            isOpenReduce = Boolean.TRUE.equals(paramMap.get("reduce_adjust")) || Boolean.TRUE.equals(paramMap.get("reduce_redistribute"));
        }
        return isOpenReduce;
    }

    /**
     * 是否开启允许减少调整单/再分配
     */
    public static boolean isOpenReduceBill(Long modelId, String formType) {
        boolean isOpenReduce = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        if (Objects.nonNull(paramMap)) {
            // Form type "1" selects reduce_adjust; any other value, null included, selects
            // reduce_redistribute.
            isOpenReduce = "1".equals(formType) ? Boolean.TRUE.equals(paramMap.get("reduce_adjust")) : Boolean.TRUE.equals(paramMap.get("reduce_redistribute"));
        }
        return isOpenReduce;
    }

    /**
     * 查询是否开启锁定组织
     */
    public static boolean isLockOrgUnit(Long modelId) {
        boolean isLockOrgUnit = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        // Null-safe: a null map turns into a null lookup, which is not TRUE, so the result is
        // false.
        isLockOrgUnit = Boolean.TRUE.equals(paramMap == null ? null : paramMap.get("lock_orgunit")) ? true : false;
        return isLockOrgUnit;
    }

    /**
     * 查询是否开启对本期预算/占用预算做余额检查
     *
     */
    public static boolean isBalanceCheckOccupation(Long modelId) {
        boolean isBalanceCheckOccupation = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        // Same null-safe pattern as isLockOrgUnit, on the balancecheckoccupation key.
        isBalanceCheckOccupation = Boolean.TRUE.equals(paramMap == null ? null : paramMap.get("balancecheckoccupation")) ? true : false;
        return isBalanceCheckOccupation;
    }


    /**
     * 获取余额检查控制精度
     */
    public static Map<Long, Integer> getBalanceCheckPrecisionByModelSet(Set<Long> modelIdSet) {
        Map<Long, Integer> modelPrecisionMap = new HashMap<>(16);
        // Models with no matching setting row are absent from this map and therefore from the
        // result.
        Map<Long, String> paramMapByModelId = ControlParamsSettingUtil.getParamMapByModelIdSet(modelIdSet, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        Iterator<Long> iterator = paramMapByModelId.keySet().iterator();
        while (iterator.hasNext()) {
            Long key = iterator.next();
            String value = paramMapByModelId.get(key);
            // An empty or null fparams value skips the model, so callers must treat a missing key
            // as "no precision set".
            if (StringUtils.isNotEmpty(value)) {
                Map paramMap = SerializationUtils.fromJsonString(value, Map.class);
                // Precision is stored as a string, e.g. "2" becomes 2 and is kept; a missing key
                // becomes -1 and is dropped by the check below. A value that is not a numeric
                // String makes the parse or cast throw.
                Integer number = paramMap.get("balancecheckprecision") == null ? -1 : Integer.parseInt((String) paramMap.get("balancecheckprecision"));
                if (number >= 0) {
                    modelPrecisionMap.put(key, number);
                }
            }
        }
        return modelPrecisionMap;
    }


    /**
     * 获取参数设置树编码
     */
    private static String getCode(String formType, boolean isExpenseBudget) {
        // Example: formType "1" with isExpenseBudget false gives BGM_ADJUST; formType "2" or null
        // with true gives EB_REDISTRIBUTE.
        String code = "";
        if ("1".equals(formType)) {
            if (isExpenseBudget) {
                code = ParamTreeTypeEnum.EB_ADJUST.getCode();
            } else {
                code = ParamTreeTypeEnum.BGM_ADJUST.getCode();
            }
        } else {
            if (isExpenseBudget) {
                code = ParamTreeTypeEnum.EB_REDISTRIBUTE.getCode();
            } else {
                code = ParamTreeTypeEnum.BGM_REDISTRIBUTE.getCode();
            }
        }
        return code;
    }

    /**
     * 获取参数设置json
     */
    public static Map getParamMap(Long modelId, String code) {
        // Returned unchanged, empty, when no row matches, so callers see missing keys rather than
        // null.
        Map paramMap = new HashMap<>(16);
        String paramJson = "";
        // Joins each setting to its tree node by node id and filters by model and node code.
        String sql = "select ps.fparams from t_eb_param_setting ps, t_eb_param_tree pt where ps.fnodeid=pt.fid and ps.fmodelid = ? and pt.fcode = ?";
        try (DataSet ds = DB.queryDataSet("query params", BgBaseConstant.epm, sql, new Object[]{modelId, code})) {
            // When several rows match, the loop keeps overwriting paramJson, so the last row's
            // fparams wins.
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                paramJson = row.getString("fparams");
            }
        }
        if (StringUtils.isNotEmpty(paramJson)) {
            paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return paramMap;
    }


    /**
     * 获取参数设置JSON
     */
    public static Map<Long, String> getParamMapByModelIdSet(Set<Long> modelIdSet, String code) {
        Map<Long, String> paramMapByModelId = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ps.fparams ,ps.fmodelid from t_eb_param_setting ps, t_eb_param_tree pt where ps.fnodeid=pt.fid and ");
        // appendIn adds the IN condition over the model ids; the set is copied into a list because
        // that is the type passed here.
        sqlBuilder.appendIn("ps.fmodelid", new ArrayList<>(modelIdSet));
        // The fragment starts with "and" directly, relying on the IN clause output to end with
        // spacing that keeps the SQL valid.
        sqlBuilder.append("and pt.fcode = ?", code);

        try (DataSet ds = DB.queryDataSet("query params by modelid set", BgBaseConstant.epm, sqlBuilder)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // fparams may be null or empty here; the JSON is left unparsed so each caller can
                // parse it and read its own keys.
                paramMapByModelId.put(row.getLong("fmodelid"), row.getString("fparams"));
            }
        }
        return paramMapByModelId;
    }

    /**
     * 是否显示预算余额
     */
    public static boolean isShowBudgetBalance(Long modelId, String formType, boolean isExpenseBudget) {
        boolean budgetBalance = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ControlParamsSettingUtil.getCode(formType, isExpenseBudget));
        if (Objects.nonNull(paramMap)) {
            Object budgetBalanceObj = paramMap.get("budget_balance");
            if (budgetBalanceObj != null) {
                // The stored value is cast directly, so it must be a Boolean.
                budgetBalance = (Boolean) budgetBalanceObj;
            }
        }
        return budgetBalance;
    }

    /**
     * 是否允许负值
     */
    public static boolean adjustAllowNegative(Long modelId, String formType, boolean isExpenseBudget) {
        boolean allowNegative = false;
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, ControlParamsSettingUtil.getCode(formType, isExpenseBudget));
        if (Objects.nonNull(paramMap)) {
            Object allowNegativeObj = paramMap.get("allow_negative");
            if (allowNegativeObj != null) {
                // Same read-with-default pattern as isShowBudgetBalance, on the allow_negative
                // key.
                allowNegative = (Boolean) allowNegativeObj;
            }
        }
        return allowNegative;
    }

    /**
     * 查询参数 unweavereportconfirm 是否开启
     */
    public static boolean getUnWeaveReportConfirm(Long modelId) {
        // An empty model id returns false before the model cache is touched.
        if (IDUtils.isEmptyLong(modelId))
            return false;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A model the cache cannot resolve is treated as having the option off.
        if (modelCacheHelper.getModelobj() == null) {
            return false;
        }
        Model modelObj = modelCacheHelper.getModelobj();
        boolean isBGModel = ApplicationTypeEnum.BG.getIndex().equals(modelObj.getReportType());
        // The fixed node id depends only on whether the model's report type is the BG application
        // type.
        Long nodeId = isBGModel ? 16L : 11L;
        // The supplier supplies false as the default, and the cast unboxes the result.
        boolean unWeaveReportConfirm = (boolean) ParamServiceHelper.queryParam(modelId, nodeId, "unweavereportconfirm",() -> { return false;});
        return unWeaveReportConfirm;
    }

    /**
     * 是否禁止提交上级
     */
    public static boolean forbidCommitParent(Long modelId) {
        // A null model id returns false before the model cache is touched.
        if (IDUtils.isNull(modelId))
            return false;

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper.getModelobj() == null) {
            return false;
        }
        Model modelObj = modelCacheHelper.getModelobj();
        boolean isBGModel = ApplicationTypeEnum.BG.getIndex().equals(modelObj.getReportType());
        // Node id is chosen exactly as in getUnWeaveReportConfirm.
        Long nodeId = isBGModel ? 16L : 11L;

        //true打开
        boolean forbidCommitParent = (boolean) ParamServiceHelper.queryParam(modelId, nodeId, "forbidcommitparent",() -> {return false;});

        // True means committing to the parent is forbidden; the default is false.
        return forbidCommitParent;
    }


}
