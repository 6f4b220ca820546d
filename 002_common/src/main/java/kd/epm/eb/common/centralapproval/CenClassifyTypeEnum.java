package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Preset classification of an approve plan, used when the plan has no classification base data.
 */
public enum CenClassifyTypeEnum {
    NORMAL("1", new MultiLangEnumBridge("常规审批", "CenClassifyTypeEnum_1", "epm-eb-common")),
    CENTRAL("2", new MultiLangEnumBridge("集中审批", "CenClassifyTypeEnum_2", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    CenClassifyTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /** The type stored as the value, or null. */
    public static CenClassifyTypeEnum getEnum(String value) {
        for (CenClassifyTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
