package kd.epm.eb.common.applyTemplate.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Enable state of a business-plan scope row: stored code, boolean value of the check box, shown text.
 */
public enum StatusEnum {

    ENABLE("1", true, new MultiLangEnumBridge("启用", "StatusEnum_01", "epm-eb-common")),
    DISABLE("0", false, new MultiLangEnumBridge("禁用", "StatusEnum_02", "epm-eb-common"));

    private final String code;
    private final boolean value;
    private final MultiLangEnumBridge desc;

    StatusEnum(String code, boolean value, MultiLangEnumBridge desc) {
        this.code = code;
        this.value = value;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public boolean getValue() {
        return value;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
