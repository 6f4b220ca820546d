/*
 * Lists the amount units from yuan up to hundred-million yuan. Each has a localized label, a
 * number string, a power-of-ten index and the matching multiplier as a decimal string. Lookups
 * convert a number to its index string, or an index back to its constant.
 */
package kd.epm.eb.common.enums;

/**
 * 金额单位
 */
public enum DataUnitEnum {

    /**
     * The index is the exponent of the multiplier: 10^3 = "1000" for THOUSAND, and 10^8 =
     * "100000000" for BILLIONS, whose number is "billion".
     */
    YUAN(getYUAN(), "yuan", 0, "1"),
    THOUSAND(getTHOUSAND(), "thousand", 3, "1000"),
    TENTHOUSAND(getTENTHOUSAND(), "tenthousand", 4, "10000"),
    MILLIONS(getMILLIONS(), "millions", 6, "1000000"),
    BILLIONS(getBILLIONS(), "billion", 8, "100000000");

    private static MultiLangEnumBridge getBILLIONS() {
        return new MultiLangEnumBridge("亿元", "DataUnitEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMILLIONS() {
        return new MultiLangEnumBridge("百万元", "DataUnitEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTENTHOUSAND() {
        return new MultiLangEnumBridge("万元", "DataUnitEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTHOUSAND() {
        return new MultiLangEnumBridge("千元", "DataUnitEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYUAN() {
        return new MultiLangEnumBridge("元", "DataUnitEnum_0", "epm-eb-common");
    }

    private MultiLangEnumBridge name;
    private String number;
    private int index;
    private String value;

    DataUnitEnum(MultiLangEnumBridge name, String number, int index, String value) {
        this.name = name;
        this.number = number;
        this.index = index;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getNumber() {
        return this.number;
    }

    public int getIndex() {
        return this.index;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the matching index as a string, e.g. "tenthousand" gives "4".
     */
    public static String getIndexByNumber(String number) {
        for (DataUnitEnum value : DataUnitEnum.values()) {
            if (value.getNumber().equals(number)) {
                return String.valueOf(value.index);
            }
        }
        // An unknown number is returned unchanged, so passing an index string such as "4" gives
        // "4" back; null also comes back as null.
        return number;
    }

    /**
     * Returns null when no unit has this index, e.g. 5.
     */
    public static DataUnitEnum getEnumByIndex(int index) {
        for (DataUnitEnum value : DataUnitEnum.values()){
            if(value.getIndex() == index){
                return value;
            }
        }
        return null;
    }
}
