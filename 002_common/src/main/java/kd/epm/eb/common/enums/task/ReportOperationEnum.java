/*
 * Lists report operations, submit as "1" and edit as "2", each with a multilingual name, and
 * resolves a stored code back to its constant.
 */
package kd.epm.eb.common.enums.task;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportOperationEnum {
    /**
     * 报表操作动作枚举
     * 1-提交
     * 2-编制
     */
    SUBMIT(getSUBMIT(), "1"),
    EDIT(getEDIT(), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    ReportOperationEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private static MultiLangEnumBridge getSUBMIT() {
        return new MultiLangEnumBridge("提交", "ReportOperationEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("编制", "ReportOperationEnum_0", "epm-eb-common");
    }

    /**
     * Returns null when no constant matches, unlike the monitor-logic lookup, which defaults to a
     * constant, so callers must check the result. A null argument yields null rather than
     * throwing, since equals runs on the constant's value.
     */
    public static ReportOperationEnum getEnumByValue(String value) {
        for (ReportOperationEnum operationEnum : ReportOperationEnum.values()) {
            if (operationEnum.value.equals(value)) {
                return operationEnum;
            }
        }
        return null;
    }
}
