/*
 * Maps each display unit to the power of ten that indicator values are divided by, with a
 * localized unit name; getByUnit turns a stored power back into its unit.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Display unit of an indicator; the unit is the power of ten a value is divided by.
 */
public enum UnitEnum {

    /**
     * Example: a value of 1234500 shown with TEN_THOUSAND (power 4) is divided by 10^4 and reads
     * 123.45 in this unit.
     */
    YUAN(0, new MultiLangEnumBridge("元", "UnitEnum_0", "epm-eb-common")),
    THOUSAND(3, new MultiLangEnumBridge("千", "UnitEnum_1", "epm-eb-common")),
    TEN_THOUSAND(4, new MultiLangEnumBridge("万", "UnitEnum_2", "epm-eb-common")),
    MILLION(6, new MultiLangEnumBridge("百万", "UnitEnum_3", "epm-eb-common")),
    HUNDRED_MILLION(8, new MultiLangEnumBridge("亿", "UnitEnum_4", "epm-eb-common"));

    private final int unit;
    private final MultiLangEnumBridge name;

    UnitEnum(int unit, MultiLangEnumBridge name) {
        this.unit = unit;
        this.name = name;
    }

    public int getUnit() {
        return unit;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Any power not listed, such as 2 or 5, gives null, so callers must handle a missing unit.
     */
    public static UnitEnum getByUnit(int unit) {
        for (UnitEnum value : values()) {
            if (value.unit == unit) {
                return value;
            }
        }
        return null;
    }
}
