/*
 * Pairs each member display mode with a value string from "1" to "4" and a localized name, and
 * converts a value back to its mode.
 */
package kd.epm.eb.common.enums;

/**
 * @Description 成员显示-枚举
 *
 */
public enum ShowTypeEnum {
    NUMBER("1", getNumberStr()),
    NAME("2", getNameStr()),
    NUMNAME("3", getNumNameStr()),
    ALL("4", getAllStr());


    private String value;
    /**
     * The name is held as a bridge and resolved to text only when getName is called.
     */
    private MultiLangEnumBridge name;

    ShowTypeEnum(String value, MultiLangEnumBridge name) {
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getNumberStr() {
        return new MultiLangEnumBridge("编码", "ShowTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getNameStr() {
        return new MultiLangEnumBridge("名称", "ShowTypeEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getNumNameStr() {
        return new MultiLangEnumBridge("编码名称", "ShowTypeEnum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getAllStr() {
        return new MultiLangEnumBridge("所有", "ShowTypeEnum_6", "epm-eb-common");
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    
    /**
     * Never returns null: an unmatched or null value, such as "5", falls back to NUMBER, so a bad
     * stored value yields the first mode instead of failing.
     */
    public static ShowTypeEnum getShowTypeByValue(String value){
        for (ShowTypeEnum typeEnum : ShowTypeEnum.values()) {
            if (typeEnum.value.equals(value)){
                return typeEnum;
            }
        }
        return ShowTypeEnum.NUMBER;
    }
}
