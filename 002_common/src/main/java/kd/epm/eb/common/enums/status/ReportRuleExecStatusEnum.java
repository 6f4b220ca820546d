/*
 * Lists the execution states of a report rule, including queued and cancellation states, each
 * mapped to a string code and a multilingual label. The codes are not contiguous: 0, 1 and 2, then
 * 6 through 9. PART_END uses "7" here but "3" in the detail-rule status enum, so codes from the
 * two enums must not be mixed.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportRuleExecStatusEnum {

    EXEC_ING("0", getExecIng()),
    EXEC_END("1", getExportEnd()),
    EXEC_FAIL("2", getExportFail()),
    QUEUE("6", getQueue()),
    PART_END("7", getPartEnd()),
    EXEC_CANCEL_ING("8", getCancelIng()),
    EXEC_CANCEL_END("9", getCancelEnd()),
    /**
     * The trailing comma before the semicolon is legal Java, so new constants can be appended
     * above this line without editing the previous one.
     */
    ;

    private final String code;
    private final MultiLangEnumBridge msg;

    ReportRuleExecStatusEnum(String code, MultiLangEnumBridge msg){
        this.code = code;
        this.msg = msg;
    }

    private static MultiLangEnumBridge getExecIng() {
        return new MultiLangEnumBridge("正在执行", "ExportFileStatusEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportEnd() {
        return new MultiLangEnumBridge("已完成", "ExportFileStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportFail() {
        return new MultiLangEnumBridge("执行失败", "ExportFileStatusEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQueue() {
        return new MultiLangEnumBridge("排队中", "ExportFileStatusEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPartEnd() {
        return new MultiLangEnumBridge("部分完成", "ExportFileStatusEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelIng() {
        return new MultiLangEnumBridge("取消中", "ExportFileStatusEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelEnd() {
        return new MultiLangEnumBridge("已取消", "ExportFileStatusEnum_9", "epm-eb-common");
    }

    public String getCode() {
        return code;
    }

    /**
     * Text comes from loadKDString on each call, so callers get whatever the bridge resolves at
     * that moment.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
