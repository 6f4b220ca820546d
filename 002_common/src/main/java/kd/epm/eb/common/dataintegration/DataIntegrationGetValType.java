/*
 * Maps a stored string to the scheme or condition kind of value retrieval. getTypeByVal scans the
 * constants and treats any unmatched or null string as CONDITION.
 */
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationGetValType {

    /**
     * 方案
     */
    SCHEME("scheme"),
    /**
     * 条件
     */
    CONDITION("condition");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public static DataIntegrationGetValType getTypeByVal(String val) {
        for (DataIntegrationGetValType value : DataIntegrationGetValType.values()) {
            if (value.getVal().equals(val)) {
                return value;
            }
        }
        return DataIntegrationGetValType.CONDITION;
    }
}
