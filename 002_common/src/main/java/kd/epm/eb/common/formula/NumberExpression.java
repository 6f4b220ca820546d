/*
 * Wraps a fixed BigDecimal as a leaf of a formula tree: it has no operands, and its result is
 * always the stored number.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * A number literal of a formula.
 */
public class NumberExpression extends Expression {

    private final BigDecimal number;

    public NumberExpression(BigDecimal number) {
        // Null left and right operands mark this as a leaf; getResult below does not read either
        // operand.
        super(null, null, "number");
        this.number = number;
    }

    @Override
    protected BigDecimal getResult() {
        return number;
    }

    public BigDecimal getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // toPlainString never uses exponent notation, so a value such as 1E+3 prints as "1000".
        return number.toPlainString();
    }
}
