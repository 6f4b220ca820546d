/*
 * Names the three kinds of value a check formula expression can produce; of maps a runtime value
 * to one of them.
 */
package kd.epm.eb.business.expr;

/**
 * 校验公式表达式的值类型
 */
public enum Type {
    Number,
    String,
    Boolean;

    /**
     * 值的类型，null 时为 null
     */
    public static Type of(Object value) {
        if (value == null) {
            return null;
        }
        // Boolean is tested first, and any other non-null value that is not a Number counts as
        // String.
        if (value instanceof java.lang.Boolean) {
            return Boolean;
        }
        if (value instanceof java.lang.Number) {
            return Number;
        }
        return String;
    }
}
