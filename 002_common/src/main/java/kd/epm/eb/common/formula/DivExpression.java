/*
 * Division node of the formula tree. It interprets the right operand first and returns zero for a
 * zero divisor; otherwise it returns the quotient to 10 decimals, half up, so 2/3 gives
 * 0.6666666667.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * left / right, 10 decimals, half up. A zero divisor gives zero.
 */
public class DivExpression extends Expression {

    public DivExpression(Iexpression left, Iexpression right) {
        super(left, right, "/");
    }

    @Override
    protected BigDecimal getResult() {
        BigDecimal divisor = rightValue();
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return leftValue().divide(divisor, 10, RoundingMode.HALF_UP);
    }
}
