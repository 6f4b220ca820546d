/*
 * Static entry point for adjustment and redistribution bills. It picks the occupy service from the
 * bill enum and tells from the model cache whether a model is of the EB kind. It also reads
 * boolean control parameters from the parameter tree that getParamCode selects by model kind and
 * bill type. isAllowSameDim and isAllowOnOrderBill both go through getBooleanParam, so they read
 * the same tree for a given model and bill type.
 */
package kd.epm.eb.business.adjust;

import java.util.Map;

import kd.epm.eb.business.adjust.service.ExpenseAdjustBillService;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * 调整、调剂单的公共入口：选择占用服务，读取体系类型和控制参数
 */
public class AdjustHelper {

    /** 控制参数：允许单据内维度组合相同 */
    public static final String PARAM_ALLOW_SAME_DIM = "allow_samedim";
    /** 控制参数：允许与在途单据维度组合相同 */
    public static final String PARAM_ALLOW_ON_ORDER_BILL = "allow_onorderbill";

    private AdjustHelper() {
    }

    public static IAdjustBillService getInstance(AdjustBillEnum adjustBillEnum) {
        // Only EXPENSE selects the expense service; every other value, null included, gets the
        // overall service.
        if (adjustBillEnum == AdjustBillEnum.EXPENSE) {
            return ExpenseAdjustBillService.getInstance();
        }
        return OverallAdjustBillService.getInstance();
    }

    /**
     * 是否为预算（EB）体系
     */
    public static boolean isEb(Long modelId) {
        // getOrCreate loads the model cache if it is not there yet, so this works for a model that
        // has not been touched before.
        return ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
    }

    public static boolean isAllowSameDim(Long modelId, String billType) {
        return getBooleanParam(modelId, billType, PARAM_ALLOW_SAME_DIM);
    }

    public static boolean isAllowOnOrderBill(Long modelId, String billType) {
        return getBooleanParam(modelId, billType, PARAM_ALLOW_ON_ORDER_BILL);
    }

    private static boolean getBooleanParam(Long modelId, String billType, String key) {
        // With no parameter map the answer is false. A value counts as true when it is
        // Boolean.TRUE, the text "true" in any case, or "1", so an Integer 1 also passes. A
        // missing key becomes the text "null" and gives false.
        Map paramMap = ControlParamsSettingUtil.getParamMap(modelId, getParamCode(modelId, billType));
        if (paramMap == null) {
            return false;
        }
        Object value = paramMap.get(key);
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * 控制参数树编码：调整单("1")或调剂单，费用预算或全面预算
     */
    public static String getParamCode(Long modelId, String billType) {
        // The isEb result chooses between the EB and BGM codes. A null bill type or "1" selects
        // the adjust tree, and any other type selects the redistribute tree. Example: an EB model
        // with bill type "2" gives EB_REDISTRIBUTE.
        boolean expense = isEb(modelId);
        if (billType == null || "1".equals(billType)) {
            return expense ? ParamTreeTypeEnum.EB_ADJUST.getCode() : ParamTreeTypeEnum.BGM_ADJUST.getCode();
        }
        return expense ? ParamTreeTypeEnum.EB_REDISTRIBUTE.getCode() : ParamTreeTypeEnum.BGM_REDISTRIBUTE.getCode();
    }
}
