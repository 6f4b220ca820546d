package kd.epm.eb.common.formula;

import java.util.Map;

/**
 * Value source without a page: one row of values and the index of each column key in it.
 */
public class ExpressionContextNoPage extends ExpressionContext {

    private Object[] rowData;
    private Map<String, Integer> columnIndex;

    public ExpressionContextNoPage(Object[] rowData, Map<String, Integer> columnIndex) {
        this.rowData = rowData;
        this.columnIndex = columnIndex;
    }

    public Object[] getRowData() {
        return rowData;
    }

    public void setRowData(Object[] rowData) {
        this.rowData = rowData;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }
}
