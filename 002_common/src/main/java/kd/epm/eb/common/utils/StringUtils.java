/*
 * Extends the commons-lang3 StringUtils with object-typed checks that compare by toString, so
 * callers reach both the inherited helpers and these overloads through one class.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;

/**
 * 空值安全的字符串工具，在 commons-lang3 的基础上补充项目常用判断。
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(Object value) {
        // Any object counts as empty when its text is empty, so a StringBuilder of length 0 is
        // empty but " " is not.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Two values are equal when their texts match, so the number 5 equals the string "5".
        return a.toString().equals(b.toString());
    }

    public static boolean notEquals(Object a, Object b) {
        return !equals(a, b);
    }

    /**
     * 数组为空，或元素全部为空
     */
    public static boolean isEmptyArrays(String[] values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String value : values) {
            if (isNotEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static String join(Collection<?> values, String separator) {
        if (values == null) {
            return null;
        }
        // A null collection gives null rather than an empty string.
        return join(values.iterator(), separator);
    }

    public static String join(Collection<?> values, char separator) {
        if (values == null) {
            return null;
        }
        return join(values.iterator(), separator);
    }
}
