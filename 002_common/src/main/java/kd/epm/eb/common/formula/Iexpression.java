package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * A node of a parsed column formula (see ExpressionParseHelper): a number, a variable or an arithmetic operation.
 */
public interface Iexpression {

    /**
     * Evaluates the node against the value source of the context.
     */
    BigDecimal interpret(ExpressionContext context);
}
