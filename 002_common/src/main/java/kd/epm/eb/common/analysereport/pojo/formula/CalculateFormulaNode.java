package kd.epm.eb.common.analysereport.pojo.formula;

/**
 * A bracketed (or operator-grouped) part of a formula: its content is the chain starting at the inner node.
 */
public class CalculateFormulaNode extends FormulaNode {

    private static final long serialVersionUID = 1L;

    private FormulaNode innerNode;
    private boolean hasLeftParentheses;

    public FormulaNode getInnerNode() {
        return innerNode;
    }

    public void setInnerNode(FormulaNode innerNode) {
        this.innerNode = innerNode;
    }

    public boolean isHasLeftParentheses() {
        return hasLeftParentheses;
    }

    public void setHasLeftParentheses(boolean hasLeftParentheses) {
        this.hasLeftParentheses = hasLeftParentheses;
    }

    @Override
    protected String selfString() {
        String inner = innerNode == null ? "" : innerNode.toString();
        return hasLeftParentheses ? "(" + inner + ")" : inner;
    }
}
