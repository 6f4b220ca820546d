/*
 * Checks whether an enum value is one of the given constants.
 */
package kd.epm.eb.common.utils.base;

/**
 * 枚举工具
 */
public class EnumUtils {

    private EnumUtils() {
    }

    /** value 是否等于其中任一个 */
    @SafeVarargs
    public static <E extends Enum<E>> boolean equalsAny(E value, E... candidates) {
        if (value == null || candidates == null) {
            return false;
        }
        for (E candidate : candidates) {
            // Identity comparison is enough because each enum constant is a single instance. A
            // null value or a null array never matches.
            if (value == candidate) {
                return true;
            }
        }
        return false;
    }
}
