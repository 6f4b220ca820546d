/*
 * Converts an arbitrary value to a Long by delegating to IDUtils.toLong.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;

/**
 * 对象取值
 */
public class ObjUtils {

    private ObjUtils() {
    }

    public static Long getLong(Object value) {
        return IDUtils.toLong(value);
    }
}
