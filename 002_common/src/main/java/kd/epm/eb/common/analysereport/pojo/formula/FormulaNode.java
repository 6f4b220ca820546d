package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;

/**
 * A node of a parsed indicator formula. Nodes at one level form a chain: each node holds the operator that
 * follows it and the next node (operator null means the next node is the next function argument).
 */
public abstract class FormulaNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private LogicOperationEnum logicOperation;
    private FormulaNode nextNode;
    private boolean hasRightParentheses;

    public LogicOperationEnum getLogicOperation() {
        return logicOperation;
    }

    public void setLogicOperation(LogicOperationEnum logicOperation) {
        this.logicOperation = logicOperation;
    }

    public FormulaNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(FormulaNode nextNode) {
        this.nextNode = nextNode;
    }

    public boolean isHasRightParentheses() {
        return hasRightParentheses;
    }

    public void setHasRightParentheses(boolean hasRightParentheses) {
        this.hasRightParentheses = hasRightParentheses;
    }

    /** This node alone, as written in a formula. */
    protected abstract String selfString();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(selfString());
        if (nextNode != null) {
            sb.append(logicOperation == null ? "," : logicOperation.getExpress());
            sb.append(nextNode);
        }
        return sb.toString();
    }
}
