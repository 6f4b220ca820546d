package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of parsing an indicator formula: the root node and the indicators it refers to.
 */
public class FormulaCheckResult {

    private boolean success;
    private FormulaNode formulaNode;
    private final List<Long> relateDimGroups = new ArrayList<>(8);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public FormulaNode getFormulaNode() {
        return formulaNode;
    }

    public void setFormulaNode(FormulaNode formulaNode) {
        this.formulaNode = formulaNode;
    }

    public List<Long> getRelateDimGroups() {
        return relateDimGroups;
    }
}
