/*
 * Subtracts the right operand's value from the left one's and passes "-" to the base expression as
 * its operator.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * left - right
 */
public class SubExpresstion extends Expression {

    public SubExpresstion(Iexpression left, Iexpression right) {
        super(left, right, "-");
    }

    @Override
    protected BigDecimal getResult() {
        // BigDecimal.subtract is exact, and the scale of the result is the larger of the two
        // scales, so 5 - 1.25 gives 3.75.
        return leftValue().subtract(rightValue());
    }
}
