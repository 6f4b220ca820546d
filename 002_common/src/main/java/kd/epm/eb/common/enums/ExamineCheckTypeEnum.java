/*
 * Two examine check modes, all and part, each with a name localized at call time and a string
 * value, "1" or "2", that identifies the mode.
 */
package kd.epm.eb.common.enums;

/**
 * 勾稽校验类型
 */
public enum ExamineCheckTypeEnum {
    ALL(new MultiLangEnumBridge("全数校验", "ExamineCheckTypeEnum_0", "epm-eb-common"), "1"),
    PART(new MultiLangEnumBridge("部分校验", "ExamineCheckTypeEnum_1", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    ExamineCheckTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
