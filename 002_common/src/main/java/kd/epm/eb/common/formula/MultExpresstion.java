/*
 * Multiplies the left operand's value by the right one's and passes "*" to the base expression as
 * its operator.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * left * right
 */
public class MultExpresstion extends Expression {

    public MultExpresstion(Iexpression left, Iexpression right) {
        super(left, right, "*");
    }

    @Override
    protected BigDecimal getResult() {
        // BigDecimal.multiply is exact, and the scale of the product is the sum of the two scales,
        // so 1.5 * 2.00 gives 3.000.
        return leftValue().multiply(rightValue());
    }
}
