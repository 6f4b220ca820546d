package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A result row of the newer examine report layout: the members of the row as shown (dimension -> member name), the values and the result (ExamineCheckResultEnum index).
 */
public class ExamineCheckResultRowNew implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rowKey;
    private Map<String, String> showMembers = new LinkedHashMap<>(16);
    private String leftValue;
    private String rightValue;
    private String symbol;
    private String difference;
    private int result;
    private String annotationRemark;

    public String getRowKey() {
        return rowKey;
    }

    public void setRowKey(String rowKey) {
        this.rowKey = rowKey;
    }

    public Map<String, String> getShowMembers() {
        return showMembers;
    }

    public void setShowMembers(Map<String, String> showMembers) {
        this.showMembers = showMembers;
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

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(String annotationRemark) {
        this.annotationRemark = annotationRemark;
    }
}
