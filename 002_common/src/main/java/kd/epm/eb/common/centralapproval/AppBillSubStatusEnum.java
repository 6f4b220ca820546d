/*
 * Lists the approval progress of a bill's sub-items, from none approved, through partly approved
 * and fully approved, to all returned. Each value has a code from "A" to "D" and a localized
 * description. The bridge is built once, when the enum initializes, but its text is loaded again
 * on every getDesc call.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum AppBillSubStatusEnum {
    NO_APPROVE(getNOApproveDesc(), "A"),
    PART_APPROVE(getPartApproveDesc(), "B"),
    FULL_APPROVE(getFullApproveDesc(), "C"),
    ALL_RETURN(getALLReturnDesc(), "D");

    private String number;
    private final MultiLangEnumBridge desc;

    AppBillSubStatusEnum(MultiLangEnumBridge desc, String number) {
        this.desc = desc;
        this.number = number;

    }

    /**
     * A code outside "A" to "D", or null, matches nothing and returns null, because equals(null)
     * is false.
     */
    public static AppBillSubStatusEnum getStatusByNumber(String number) {
        for (AppBillSubStatusEnum appBillStatus : values()) {
            if (appBillStatus.getNumber().equals(number)) {
                return appBillStatus;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Calls loadKDString on each call rather than caching the text, unlike the names held in
     * AdjustRecordConstant.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    private static MultiLangEnumBridge getNOApproveDesc() {
        return new MultiLangEnumBridge("全部未审批", "AppBillSubStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPartApproveDesc() {
        return new MultiLangEnumBridge("部分审核中", "AppBillSubStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFullApproveDesc() {
        return new MultiLangEnumBridge("全部审批完成", "AppBillSubStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getALLReturnDesc() {
        return new MultiLangEnumBridge("全部驳回", "AppBillSubStatusEnum_3", "epm-eb-common");
    }
}
