package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One checked cell combination of an examine (勾稽) result: its members, both sides, the compare symbol, the difference and the result (ExamineCheckResultEnum index).
 */
public class ExamineCheckResultRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimMembers = new LinkedHashMap<>(16);
    private String leftValue;
    private String rightValue;
    private String symbol;
    private String difference;
    private int result;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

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
