/*
 * Adds the two operand values, and an absent operand or a null value counts as zero.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * left + right
 */
public class AddingExpression extends Expression {

    public AddingExpression(Iexpression left, Iexpression right) {
        super(left, right, "+");
    }

    @Override
    protected BigDecimal getResult() {
        return leftValue().add(rightValue());
    }
}
