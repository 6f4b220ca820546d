package kd.epm.eb.common.formula;

import java.math.BigDecimal;

/**
 * Base of the formula nodes: a left and a right operand and an operator. Evaluation sets the context on the node
 * and calls {@link #getResult()}, which the node kinds implement.
 */
public abstract class Expression implements Iexpression {

    protected final Iexpression left;
    protected final Iexpression right;
    protected final String op;

    private ExpressionContext context;

    protected Expression(Iexpression left, Iexpression right, String op) {
        this.left = left;
        this.right = right;
        this.op = op;
    }

    @Override
    public BigDecimal interpret(ExpressionContext context) {
        this.context = context;
        return getResult();
    }

    public ExpressionContext getContext() {
        return context;
    }

    public Iexpression getLeft() {
        return left;
    }

    public Iexpression getRight() {
        return right;
    }

    public String getOp() {
        return op;
    }

    protected BigDecimal leftValue() {
        return valueOf(left);
    }

    protected BigDecimal rightValue() {
        return valueOf(right);
    }

    private BigDecimal valueOf(Iexpression expression) {
        if (expression == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = expression.interpret(context);
        return value == null ? BigDecimal.ZERO : value;
    }

    protected abstract BigDecimal getResult();

    @Override
    public String toString() {
        return "(" + left + op + right + ")";
    }
}
