package kd.epm.eb.common.approveBill.Entity;

/**
 * Kind of an approval bill in central (归集) approval: eb_approvebill.centralbilltype.
 */
public enum CentralBillType {
    /** 普通单据 */
    Normal("0"),
    /** 归集主单 */
    Main("1"),
    /** 归集子单 */
    Child("2"),
    ;

    private final String number;

    CentralBillType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The type of a stored value; an empty value is a normal bill. */
    public static CentralBillType getByNumber(String number) {
        if (number != null) {
            String trimmed = number.trim();
            for (CentralBillType value : values()) {
                if (value.number.equals(trimmed)) {
                    return value;
                }
            }
        }
        return Normal;
    }
}
