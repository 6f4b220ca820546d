/*
 * Leaf node holding a fixed value. calc returns the value unchanged, and the return type is
 * inferred from its Java class.
 */
package kd.epm.eb.business.expr.expr;

import java.math.BigDecimal;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 常量：数值或文本
 */
public class ConstExpr implements IExpress {

    private final Object value;

    public ConstExpr(Object value) {
        this.value = value;
    }

    public static ConstExpr number(String text) {
        // Throws NumberFormatException for text that is not a decimal literal. For example, "1.5"
        // works and "1,5" does not.
        return new ConstExpr(new BigDecimal(text));
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object calc(Evaluator evaluator) {
        return value;
    }

    @Override
    public Type getReturnType() {
        // Anything that is neither BigDecimal nor Boolean, null included, is typed as String.
        return value instanceof BigDecimal ? Type.Number : value instanceof Boolean ? Type.Boolean : Type.String;
    }

    @Override
    public String toString() {
        // Only strings are quoted, so the text 12 prints as '12' and the number 12 prints as 12.
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
