/*
 * Pairs each integration direction with a string code and an entity name. getTypeByVal checks
 * input, then output, and falls back to INPUT for null or unknown values, so it never returns
 * null.
 */
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {

    /**
     * 输入
     */
    INPUT("input", "eb_integration"),
    /**
     * 输出
     */
    OUTPUT("output", "eb_integration_out");

    private final String val;

    private final String entityName;

    DataIntegrationType(String val, String entityName) {
        this.val = val;
        this.entityName = entityName;
    }

    public String getVal() {
        return val;
    }

    public String getEntityName() {
        return entityName;
    }

    public static DataIntegrationType getTypeByVal(String val) {
        if(INPUT.getVal().equals(val)){
            return INPUT;
        }
        if(OUTPUT.getVal().equals(val)){
            return OUTPUT;
        }
        return DataIntegrationType.INPUT;
    }
}
