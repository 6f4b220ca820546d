/*
 * Helpers for metric values: whether a data type is numeric, and which multiplier a unit string
 * stands for.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 度量相关工具
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** 度量数据类型是否数值型 */
    public static boolean isNumeric(String datatype) {
        return MetricDataTypeEnum.isNumber(datatype);
    }

    /**
     * 单位串转倍数："unit" 后为 10 的幂次，如 unit0 = 1，unit3 = 1000，unit4 = 10000
     */
    public static BigDecimal unitStr2BigDecimal(String unitStr) {
        if (unitStr == null) {
            return BigDecimal.ONE;
        }
        // Text without the "unit" prefix is read as a bare power, so "3" also gives 1000. Negative
        // powers are clamped to give 1, and unparseable text gives 1.
        String digits = unitStr.startsWith("unit") ? unitStr.substring(4) : unitStr;
        try {
            int power = Integer.parseInt(digits.trim());
            return BigDecimal.TEN.pow(Math.max(power, 0));
        } catch (NumberFormatException e) {
            return BigDecimal.ONE;
        }
    }
}
