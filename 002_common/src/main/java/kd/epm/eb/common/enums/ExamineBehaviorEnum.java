/*
 * Lists the behaviours available for an examine result, each pairing a localized alias with a
 * string value from "1" to "3", and looks up constants or aliases by that value.
 */
package kd.epm.eb.common.enums;

public enum  ExamineBehaviorEnum {
    FORBID(getFORBID(),"1"),
    POSTIL(getPOSTIL(),"2"),
    HINT(getHINT(),"3");

    private static MultiLangEnumBridge getPOSTIL() {
        return new MultiLangEnumBridge("要求批注说明", "ExamineBehaviorEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHINT() {
        return new MultiLangEnumBridge("仅提示", "ExamineBehaviorEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFORBID() {
        return new MultiLangEnumBridge("不允许提交", "ExamineBehaviorEnum_0", "epm-eb-common");
    }

    private MultiLangEnumBridge alias = null;
    private String value = null;

    ExamineBehaviorEnum(MultiLangEnumBridge alias, String value) {
        this.alias = alias;
        this.value = value;
    }

    /**
     * Returns null for an unmatched value, and a null argument also falls through to null, because
     * equals is called on the constant's value, not on the argument.
     */
    public static ExamineBehaviorEnum getEnumsByValue(String value) {
        for (ExamineBehaviorEnum enums : ExamineBehaviorEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums;
            }
        }
        return null;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike getEnumsByValue, yields an empty string instead of null when no value matches.
     */
    @Deprecated
    public static String getAliasByValue(String value) {
        for (ExamineBehaviorEnum enums : ExamineBehaviorEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums.getAlias();
            }
        }
        return "";
    }

}
