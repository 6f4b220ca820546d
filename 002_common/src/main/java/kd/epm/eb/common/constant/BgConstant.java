/*
 * Defines cell value bounds, symmetric because the minimum is the negated maximum, plus the string
 * forms of both booleans; not instantiable.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * 预算数据常量
 */
public class BgConstant {

    /** 单元格可存储的最大值 */
    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999999.999999999999999");

    /** 单元格可存储的最小值 */
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();

    public static final String TRUE_STR = "true";

    public static final String FALSE_STR = "false";

    private BgConstant() {
    }
}
