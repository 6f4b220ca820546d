/*
 * Converts values to BigDecimal, with zero as the fallback, or to Boolean from booleans, numbers
 * or common words.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 取值转换
 */
public class Convert {

    private Convert() {
    }

    /** 转成数值，无法转换时为 0 */
    public static BigDecimal toBigDecimal(Object value) {
        BigDecimal decimal = ConvertUtils.toDecimal(value);
        // A null or unconvertible value becomes zero, so callers can add to the result without
        // null checks.
        return decimal == null ? BigDecimal.ZERO : decimal;
    }

    public static Boolean toBool(Object value) {
        return toBool(value, false);
    }

    /** "1"/"true"/"yes" 为真，"0"/"false"/"no" 为假，其他取默认值 */
    public static Boolean toBool(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 gives 0 and reads as false, while any non-zero whole part
            // reads as true.
            return ((Number) value).intValue() != 0;
        }
        // The text is trimmed and the words are case-insensitive, so " YES " is true. Text such as
        // "2" or "y" returns the default.
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text)) {
            return false;
        }
        return defaultValue;
    }
}
