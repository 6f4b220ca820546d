/*
 * Lists the approval operations and states, each with a numeric string index, an operation code
 * and a localized label. Callers go from an operation code to its constants with
 * getApproveTypesByOpType, or read index, code and label off a constant.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ApproveOpTypeEnum {

    /**
     * Indexes run from "-1" for SUBMIT to "8" for SAVE; operation codes mix lowercase words such
     * as "submit" and "h_reject" with single letters "E" and "C".
     */
    SUBMIT("-1", "submit", getSubmit()),// 提交
    APPROVE("0", "approve", getApprove()), // 同意
    DISAPPROVE("1", "h_reject", getDisApprove()), // 不同意
    PASS("2", "c_approve", getPass()),// 通过
    COMPLETE("3", "E", getComplete()),// 已审核
    FAIL("4", "c_reject", getFail()),  // 不通过
    INCOMPLETE("5", "C", getInComplete()), // 审核不通过
    REJECT("6", "reject", getReject()),//驳回
    WAIT("7", "wait", getWait()),//待审核
    SAVE("8", "save", getSave());

    private final String index;
    private final String opType;
    private final MultiLangEnumBridge name;

    ApproveOpTypeEnum(String index, String opType, MultiLangEnumBridge name) {
        this.index = index;
        this.opType = opType;
        this.name = name;
    }

    private static MultiLangEnumBridge getSubmit() {
        return new MultiLangEnumBridge("提交", "ApproveOpTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApprove() {
        return new MultiLangEnumBridge("同意", "ApproveOpTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDisApprove() {
        return new MultiLangEnumBridge("不同意", "ApproveOpTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPass() {
        return new MultiLangEnumBridge("通过", "ApproveOpTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getComplete() {
        return new MultiLangEnumBridge("已审核", "ApproveOpTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFail() {
        return new MultiLangEnumBridge("不通过", "ApproveOpTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getInComplete() {
        return new MultiLangEnumBridge("审核不通过", "ApproveOpTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReject() {
        return new MultiLangEnumBridge("驳回", "ApproveOpTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWait() {
        return new MultiLangEnumBridge("待审核", "ApproveOpTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSave() {
        return new MultiLangEnumBridge("保存", "ApproveOpTypeEnum_9", "epm-eb-common");
    }

    public String getIndex() {
        return this.index;
    }


    public String getOpType() {
        return this.opType;
    }

    public String getName() {
        return this.name.loadKDString();
    }


    /**
     * Collects every constant whose operation code equals the argument exactly, in declaration
     * order. Each shown code is unique, so the list holds at most one entry, e.g. "reject" gives
     * [REJECT]. An unknown or null code gives an empty list, never null.
     */
    public static List<ApproveOpTypeEnum> getApproveTypesByOpType(String opType) {
        List<ApproveOpTypeEnum> types = new ArrayList<>(16);
        for (ApproveOpTypeEnum approveOpType : ApproveOpTypeEnum.values()) {
            if (approveOpType.getOpType().equals(opType)) {
                types.add(approveOpType);
            }
        }
        return types;
    }


}
