/*
 * Three permission levels with localized names and the string values "0", "1" and "2". Declaration
 * order follows the rising value, so ordinal() equals the numeric value, and no lookup from a
 * value back to a constant exists here.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数据权限结果
 */
public enum PermEnum {
    NOPERM(new MultiLangEnumBridge("无权限", "PermEnum_0", "epm-eb-common"), "0"),
    READ(new MultiLangEnumBridge("查看", "PermEnum_1", "epm-eb-common"), "1"),
    WRITE(new MultiLangEnumBridge("编辑", "PermEnum_2", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    PermEnum(MultiLangEnumBridge name, String value) {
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
