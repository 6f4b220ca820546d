/*
 * Lists the two source kinds, manual entry with value 1 and central organization with value 2,
 * each with a localizable display name that is looked up when requested.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 来源说明 Enum（主数据属性）
 */
public enum SourceTextEnum {

    ManualEntry (getManualEntry(), 1),
    CentralOrg (getCentralOrg(), 2);

    private MultiLangEnumBridge name;
    private int value;

    /**
     * Sets only the value and leaves name null, so getName works only for constants built with the
     * two-argument constructor, as both constants here are.
     */
    SourceTextEnum(int value) {
        this.value = value;
    }

    /**
     * Calls loadKDString on the stored bridge on every call instead of caching the text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    SourceTextEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getManualEntry() {
        return new MultiLangEnumBridge("手工录入","SourceTextEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getCentralOrg() {
        return new MultiLangEnumBridge("归口部门","SourceTextEnum_2","epm-eb-common");
    }
}
