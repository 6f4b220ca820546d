/*
 * Two permission groups, each with a localized name and a string code returned by getValue: 1 for
 * data and 2 for management.
 */
package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 成员权限分组：数据权限、管理权限
 */
public enum PermGroupEnum {
    DATA(new MultiLangEnumBridge("数据权限", "PermGroupEnum_0", "epm-eb-common"), "1"),
    MANAGER(new MultiLangEnumBridge("管理权限", "PermGroupEnum_1", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    PermGroupEnum(MultiLangEnumBridge name, String value) {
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
