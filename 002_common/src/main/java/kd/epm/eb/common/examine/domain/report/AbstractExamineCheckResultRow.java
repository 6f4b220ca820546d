/*
 * Serializable base bean for examine result rows, holding the left and right values, the compare
 * symbol and the difference as strings, plus an int result. Subclasses add their own member
 * layout, and this class only stores values.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;

/**
 * The values shared by the examine (勾稽) result rows (ExamineCheckResultRow, ExamineCheckResultRowNew): both sides,
 * the compare symbol, the difference and the result (ExamineCheckResultEnum index).
 */
public abstract class AbstractExamineCheckResultRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values are kept as text exactly as set, and nothing here parses or compares them.
     */
    private String leftValue;
    private String rightValue;
    private String symbol;
    private String difference;
    /**
     * A primitive int, so a row whose result was never set reads 0.
     */
    private int result;

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
