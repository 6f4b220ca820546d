/*
 * Display choices for a dimension column's member, each with a translatable label and a stored
 * integer code.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * How a dimension column shows its member: number, name, or "name | number".
 */
public enum ShowOptionEnum {
    Number(new MultiLangEnumBridge("编码", "ShowOptionEnum_0", "epm-eb-common"), 0),
    Name(new MultiLangEnumBridge("名称", "ShowOptionEnum_1", "epm-eb-common"), 1),
    NameAndNumber(new MultiLangEnumBridge("名称 | 编码", "ShowOptionEnum_2", "epm-eb-common"), 2);

    private final MultiLangEnumBridge name;
    /**
     * The codes 0, 1 and 2 follow declaration order, so inserting a constant mid-list would break
     * that match with ordinal.
     */
    private final int value;

    ShowOptionEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }
}
