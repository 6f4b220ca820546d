package kd.epm.eb.common.analysereport.constants;

/**
 * What the right side of a judge-condition row is compared as (entry field offsettype):
 * another indicator, a fixed number, the difference of the two indicators, or their change rate (%).
 */
public enum ConditionCompareType {

    DIMGROUP("1"),
    FIXDATA("2"),
    SUBDATA("3"),
    UPRATE("4"),
    /** unknown or empty value: the row never succeeds */
    NULL("");

    private final String value;

    ConditionCompareType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ConditionCompareType getTypeByVal(String value) {
        if (value != null) {
            for (ConditionCompareType type : values()) {
                if (type != NULL && type.value.equals(value.trim())) {
                    return type;
                }
            }
        }
        return NULL;
    }
}
