/*
 * Defines the five execution states of a detail rule. Each state pairs a stored string code, "0"
 * through "4", with a multilingual label built by a private factory method. Callers store or
 * compare getCode and display getMsg, and this enum offers no lookup from a code back to a
 * constant.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DetailRuleExecStatusEnum {

    EXEC_ING("0", getExecIng()),
    EXEC_END("1", getExportEnd()),
    EXEC_FAIL("2", getExportFail()),
    PART_END("3", getPartEnd()),
    NO_EXEC("4", getNoExec())
    ;
    private final String code;
    private final MultiLangEnumBridge msg;

    /**
     * Both fields are final and set once here, so each constant's code and label bridge stay fixed
     * after class initialization.
     */
    DetailRuleExecStatusEnum(String code, MultiLangEnumBridge msg){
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

    private static MultiLangEnumBridge getPartEnd() {
        return new MultiLangEnumBridge("部分完成", "ExportFileStatusEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNoExec() {
        return new MultiLangEnumBridge("不执行", "ExportFileStatusEnum_12", "epm-eb-common");
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is produced by loadKDString on every call rather than being cached as a string.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}
