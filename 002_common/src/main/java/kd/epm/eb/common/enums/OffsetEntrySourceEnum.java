/*
 * Offset source of an organization member, either a normal member ("0") or a view member ("1"),
 * each with a name localized on every getName call.
 */
package kd.epm.eb.common.enums;

/**
 * 组织成员的抵销来源
 */
public enum OffsetEntrySourceEnum {
    NORMAL(new MultiLangEnumBridge("普通成员", "OffsetEntrySourceEnum_0", "epm-eb-common"), "0"),
    VIEW_MEMBER(new MultiLangEnumBridge("视图成员", "OffsetEntrySourceEnum_1", "epm-eb-common"), "1");

    private final MultiLangEnumBridge name;
    private final String index;

    OffsetEntrySourceEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
