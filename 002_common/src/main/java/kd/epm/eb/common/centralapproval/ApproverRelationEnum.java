/*
 * Maps each administrative relation to its stored code and a display name, and looks constants up
 * by code.
 */
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Administrative relation used to find an approver from a reference person.
 */
public enum ApproverRelationEnum {
    /**
     * The codes are the stored form; getEnum relies on them being distinct.
     */
    DIRECT_SUPERIOR("1", new MultiLangEnumBridge("直接上级", "ApproverRelationEnum_1", "epm-eb-common")),
    DEPT_MANAGER("2", new MultiLangEnumBridge("部门负责人", "ApproverRelationEnum_2", "epm-eb-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    ApproverRelationEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The text is fetched from the bridge on every call, not cached in the constant.
     */
    public String getName() {
        return name.loadKDString();
    }

    /** The relation stored as the value, or null. */
    public static ApproverRelationEnum getEnum(String value) {
        // Linear scan over all constants; equals is called on the constant's own code, so a null
        // or unknown code returns null instead of throwing, e.g. "2" gives DEPT_MANAGER and "3"
        // gives null.
        for (ApproverRelationEnum relation : values()) {
            if (relation.value.equals(value)) {
                return relation;
            }
        }
        return null;
    }
}
