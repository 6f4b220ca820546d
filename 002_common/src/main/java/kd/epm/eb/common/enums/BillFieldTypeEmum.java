/*
 * Two field kinds for control-business registration, coded "1" and "2". getNumber() and getIndex()
 * return the same string, so either reads the code.
 */
package kd.epm.eb.common.enums;

/**
 * 控制业务注册字段类型
 */
public enum BillFieldTypeEmum {
    REGSITFIELD(new MultiLangEnumBridge("注册字段", "BillFieldTypeEmum_0", "epm-eb-common"), "1"),
    WARNING(new MultiLangEnumBridge("预警", "BillFieldTypeEmum_1", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String number;

    BillFieldTypeEmum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getIndex() {
        return number;
    }
}
