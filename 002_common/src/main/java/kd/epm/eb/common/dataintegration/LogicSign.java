/*
 * Two-value enum for joining conditions with "and" or "or", each pairing a lowercase key string
 * with a multilingual title from the "epm-eb-common" resource group.
 */
package kd.epm.eb.common.dataintegration;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum LogicSign {

    /**
     * 与、或
     */
    AND("and", getAND()),
    OR("or", getOR());


    private final String val;

    private final MultiLangEnumBridge title;

    private LogicSign(String val, MultiLangEnumBridge title) {
        this.title = title;
        this.val = val;
    }

    /**
     * The key must match exactly and case-sensitively; a null or unknown value falls back to AND
     * instead of returning null.
     */
    public static LogicSign getEnum(String val) {
        for (LogicSign value : LogicSign.values()) {
            if (value.val.equals(val)) {
                return value;
            }
        }
        return AND;
    }

    public String getVal() {
        return val;
    }

    public MultiLangEnumBridge getTitle() {
        return title;
    }

    private static MultiLangEnumBridge getAND() {
        return new MultiLangEnumBridge("且", "", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOR() {
        return new MultiLangEnumBridge("或", "", "epm-eb-common");
    }
}
