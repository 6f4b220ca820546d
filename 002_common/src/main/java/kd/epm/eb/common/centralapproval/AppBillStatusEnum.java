/*
 * Maps each bill status to a one-letter code from "A" to "G". getStatusByNumber turns a stored
 * code back into its constant.
 */
package kd.epm.eb.common.centralapproval;

public enum AppBillStatusEnum {
    /**
     * 暂存状态
     */
    STORAGE("A"),

    /**
     * 已提交状态
     */
    SUBMITTED("B"),

    /**
     * 审批中
     */
    AUDITING("C"),

    /**
     * 已审批状态
     */
    AUDITED("D"),

    /**
     * 重新审批中
     */
    REAUDIT("E"),

    /**
     * 已作废状态
     */
    CANCEL("F"),

    /**
     * 审批驳回状态
     */
    AUDITFAIL("G");


    private String number;


    AppBillStatusEnum(String number) {
        this.number = number;
    }

    /**
     * Scans the values in order and returns the first match. An unknown code such as "H", or null,
     * returns null, so callers must check the result.
     */
    public static AppBillStatusEnum getStatusByNumber(String number) {
        for (AppBillStatusEnum appBillStatus : values()) {
            if (appBillStatus.getNumber().equals(number)) {
                return appBillStatus;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

}
