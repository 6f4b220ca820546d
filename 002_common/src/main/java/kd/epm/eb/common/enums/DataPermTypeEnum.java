/*
 * Two data-permission kinds, read and write, each pairing a display name localized through
 * MultiLangEnumBridge on every getName call with a fixed lowercase number used to identify the
 * kind.
 */
package kd.epm.eb.common.enums;

/**
 * 数据权限类型
 */
public enum DataPermTypeEnum {
    READ(new MultiLangEnumBridge("查看", "DataPermTypeEnum_0", "epm-eb-common"), "read"),
    WRITE(new MultiLangEnumBridge("编辑", "DataPermTypeEnum_1", "epm-eb-common"), "write");

    private final MultiLangEnumBridge name;
    private final String number;

    DataPermTypeEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
}
