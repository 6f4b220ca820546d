/*
 * Treats primary keys held as Long, other numbers, strings or base-data objects the same way.
 * toLong reduces any of them to a long, returning 0 for absent or unparseable input. Every null
 * check, set conversion, string form and equality test is built on that value, so a missing id and
 * an unparseable one both read as empty.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 主键（Long）的判空与转换
 */
public class IDUtils {

    private IDUtils() {
    }

    /** 为空或为0 */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNull(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Long) {
            return isNull((Long) id);
        }
        // Values that are not Long go through toLong, so "abc", "" and 0.0 all count as empty.
        return isNull(toLong(id));
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isEmptyLong(Object id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return isNotNull(id);
    }

    public static boolean isNotEmptyLong(Object id) {
        return isNotNull(id);
    }

    /**
     * 转成Long：数值取长整型，字符串解析，基础资料取其id；无法转换时返回0。
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // Other numbers are truncated, so 12.9 becomes 12.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            try {
                // Decimal text such as "12.9" or "1E3" fails parseLong and is truncated here,
                // giving 12 and 1000.
                return new java.math.BigDecimal(str).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static Set<Long> toLongs(Collection<?> values) {
        Set<Long> ids = new LinkedHashSet<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                Long id = toLong(value);
                // Ids that convert to 0 are dropped, and the linked set keeps first-seen order
                // while removing duplicates.
                if (isNotNull(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public static String toString(Object value) {
        return String.valueOf(toLong(value));
    }

    public static boolean equals(Long a, Long b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.longValue() == b.longValue();
    }

    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            // If either value is null, they are equal only when both are, so null never equals 0
            // here even though isNull treats both as empty.
            return a == b;
        }
        // Values are compared after conversion, so "5", 5 and 5L are all equal.
        return toLong(a).longValue() == toLong(b).longValue();
    }
}
