/*
 * Represents a formula's function call: its operation and its argument nodes. selfString prints
 * the call as the operation's expression followed by the arguments in parentheses. Each argument
 * is printed together with the nodes chained after it through logic operations, so arguments a and
 * b+c print as (a,b+c) after the expression.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.analysereport.constants.FunOperationEnum;

/**
 * A function call of a formula with its argument nodes.
 */
public class FunFormulaNode extends FormulaNode {

    private static final long serialVersionUID = 1L;

    private FunOperationEnum funOperation;
    private List<FormulaNode> funArgs = new ArrayList<>(2);

    public FunOperationEnum getFunOperation() {
        return funOperation;
    }

    public void setFunOperation(FunOperationEnum funOperation) {
        this.funOperation = funOperation;
    }

    public List<FormulaNode> getFunArgs() {
        return funArgs;
    }

    public void setFunArgs(List<FormulaNode> funArgs) {
        // A null list is replaced by an empty one, so selfString can always loop over the
        // arguments.
        this.funArgs = funArgs == null ? new ArrayList<>(2) : funArgs;
    }

    @Override
    protected String selfString() {
        // Without an operation, only the parenthesised arguments are printed.
        StringBuilder sb = new StringBuilder(funOperation == null ? "" : funOperation.getExpress());
        sb.append('(');
        for (int i = 0; i < funArgs.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // an argument is printed up to its chain link to the next argument, which is the comma
            FormulaNode arg = funArgs.get(i);
            sb.append(arg.selfString());
            // Follows the argument's chain while a node has both a logic operation and a next
            // node; the first node that lacks either ends the chain.
            for (FormulaNode n = arg; n.getLogicOperation() != null && n.getNextNode() != null; n = n.getNextNode()) {
                sb.append(n.getLogicOperation().getExpress()).append(n.getNextNode().selfString());
            }
        }
        sb.append(')');
        return sb.toString();
    }
}
