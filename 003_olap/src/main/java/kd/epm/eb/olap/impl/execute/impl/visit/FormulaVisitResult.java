/*
 * Mutable holder for formula text built from a node; it starts as an empty string rather than
 * null, and toString returns the same text.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

/**
 * 公式节点写回为公式文本的结果
 */
public class FormulaVisitResult {

    private String formulaStr = "";

    public FormulaVisitResult() {
    }

    public FormulaVisitResult(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    @Override
    public String toString() {
        return formulaStr;
    }
}
