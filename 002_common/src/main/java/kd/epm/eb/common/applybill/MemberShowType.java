/*
 * Lists the ways a dimension member can be displayed, each with a localized description, a code
 * value from "0" to "4", and a prop string naming the member property or properties to show.
 * getEnumByValue turns a stored code back into a constant.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberShowType {
    NAME(new MultiLangEnumBridge("名称", "MemberShowType_0", "epm-eb-common"), "0", "name"),
    NUMBER(new MultiLangEnumBridge("编码", "MemberShowType_1", "epm-eb-common"), "1", "number"),
    NAME_NUMBER(new MultiLangEnumBridge("名称及编码", "MemberShowType_2", "epm-eb-common"), "2", "number#name"),
    SIMPNAME(new MultiLangEnumBridge("简称", "MemberShowType_3", "epm-eb-common"), "3", "simpname"),
    SIMPNAME_NUMBER(new MultiLangEnumBridge("简称及编码", "MemberShowType_4", "epm-eb-common"), "4", "simpname#number");
    private final MultiLangEnumBridge bridge;
    private final String value;
    /**
     * For the combined modes, prop joins two property names with '#', and the order differs
     * between them: NAME_NUMBER puts number first, while SIMPNAME_NUMBER puts simpname first.
     */
    private final String prop;

    MemberShowType(MultiLangEnumBridge bridge, String value, String prop) {
        this.bridge = bridge;
        this.value = value;
        this.prop = prop;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getProp() {
        return prop;
    }

    /**
     * Takes the code, not the prop. "2" gives NAME_NUMBER, while "number#name", null or any
     * unknown code give null, because equals is called on the constant's value.
     */
    public static MemberShowType getEnumByValue(String value) {
        for (MemberShowType memberShowType : MemberShowType.values()) {
            if (memberShowType.getValue().equals(value)) {
                return memberShowType;
            }
        }
        return null;
    }
}
