package kd.epm.eb.common.formula;

import java.util.Map;

/**
 * Value source of one general-ledger balance row. The variable "att" reads the account type of the row's account
 * from the account info map.
 */
public class GlDataExpContext extends ExpressionContext {

    private Map<String, Object> rowData;
    /** account (as in the row) -> account type */
    private Map<Object, Object> currentAccountInfo;

    public GlDataExpContext(Map<String, Object> rowData, Map<Object, Object> currentAccountInfo) {
        this.rowData = rowData;
        this.currentAccountInfo = currentAccountInfo;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    public Map<Object, Object> getCurrentAccountInfo() {
        return currentAccountInfo;
    }

    public void setCurrentAccountInfo(Map<Object, Object> currentAccountInfo) {
        this.currentAccountInfo = currentAccountInfo;
    }
}
