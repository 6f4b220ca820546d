/*
 * Lists the two kinds of numeric column, currency with value 1 and non-currency with value 2, each
 * with a localizable display name that is looked up when requested.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 数字列类型，货币或非货币
 */
public enum NumberType {

    currency(getCurrency(), 1),
    nonCurrency(getNonCurrency(), 2);

    private MultiLangEnumBridge name;
    private int value;

    /**
     * Sets only the value and leaves name null, so getName works only for constants built with the
     * two-argument constructor, as both constants here are.
     */
    NumberType(int value) {
        this.value = value;
    }

    /**
     * Calls loadKDString on every call instead of caching the text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    NumberType(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    private static MultiLangEnumBridge getCurrency() {
        return new MultiLangEnumBridge("货币","NumberType_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNonCurrency() {
        return new MultiLangEnumBridge("非货币","NumberType_2","epm-eb-common");
    }
}
