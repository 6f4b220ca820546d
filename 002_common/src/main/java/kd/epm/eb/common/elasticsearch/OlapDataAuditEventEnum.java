/*
 * Five event kinds for multidimensional data audit records, each pairing a localized name with a
 * lowercase string key.
 */
package kd.epm.eb.common.elasticsearch;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 多维数据审计的业务事件类型
 */
public enum OlapDataAuditEventEnum {
    Save(new MultiLangEnumBridge("保存数据", "OlapDataAuditEventEnum_0", "epm-eb-common"), "save"),
    BizRule(new MultiLangEnumBridge("业务规则计算", "OlapDataAuditEventEnum_1", "epm-eb-common"), "bizrule"),
    DataGather(new MultiLangEnumBridge("数据集成", "OlapDataAuditEventEnum_2", "epm-eb-common"), "datagather"),
    OffsetExecute(new MultiLangEnumBridge("抵销执行", "OlapDataAuditEventEnum_3", "epm-eb-common"), "offsetexecute"),
    Delete(new MultiLangEnumBridge("删除数据", "OlapDataAuditEventEnum_4", "epm-eb-common"), "delete");

    private final MultiLangEnumBridge name;
    private final String index;

    OlapDataAuditEventEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Exact, case-sensitive match on the key: "save" gives Save, but "Save" or null gives null,
     * because equals is called on the constant's own key.
     */
    public static OlapDataAuditEventEnum getByIndex(String index) {
        for (OlapDataAuditEventEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
