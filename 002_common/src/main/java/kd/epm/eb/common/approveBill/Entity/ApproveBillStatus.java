/*
 * Maps each approval bill state to the one-letter code stored in the bill's status column.
 */
package kd.epm.eb.common.approveBill.Entity;

/**
 * Status letters of an approval bill (eb_approvebill.billstatus).
 */
public enum ApproveBillStatus {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已驳回，可再次提交 */
    REJECT("C"),
    /** 审核中 */
    AUDITING("D"),
    /** 已审核 */
    AUDIT("E"),
    /** 已作废 */
    DISCARD("F"),
    ;

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Linear search over the constants. Null or an unknown letter gives null, unlike
     * CentralBillType.getByNumber, which falls back to Normal.
     */
    public static ApproveBillStatus getByNumber(String number) {
        for (ApproveBillStatus value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
