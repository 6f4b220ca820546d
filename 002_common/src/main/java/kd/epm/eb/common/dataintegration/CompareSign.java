/*
 * Comparison operators, each pairing its operator text with a multi-language display label from
 * the epm-eb-common resources. getVal gives the text, getText the label, and getEnum maps operator
 * text back to a constant.
 */
package kd.epm.eb.common.dataintegration;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 比较符
 */
public enum CompareSign {
    /**
     * equals
     */
    equals("=", getName1()),

    /**
     * not_equals
     */
    not_equals("!=", getName2()),

    /**
     * in
     */
    in("in", getName3()),

    /**
     * not_in
     */
    not_in("not in", getName4()),

    /**
     * is_null
     */
    is_null("is null", getName5()),

    /**
     * is_notnull
     */
    is_notnull("is not null", getName6());


    CompareSign(String val, MultiLangEnumBridge text) {
        this.val = val;
        this.text = text;
    }

    private final String val;
    private final MultiLangEnumBridge text;

    public String getVal() {
        return val;
    }


    public String getText() {
        return text.getDescription();
    }

    /**
     * Matching is exact and case-sensitive on the operator text; e.g. "not in" gives not_in, but
     * "NOT IN", null or any unknown text falls back to in.
     */
    public static CompareSign getEnum(String val){
        for (CompareSign value : CompareSign.values()) {
            if(value.val.equals(val)){
                return value;
            }
        }
        return CompareSign.in;
    }

    /**
     * Static factory methods rather than static fields, because enum constants are built before
     * the enum's other static fields are initialized.
     */
    private static MultiLangEnumBridge getName1() {
        return new MultiLangEnumBridge("等于", "CompareSign_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getName2() {
        return new MultiLangEnumBridge("不等于", "CompareSign_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getName3() {
        return new MultiLangEnumBridge("在...中", "CompareSign_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getName4() {
        return new MultiLangEnumBridge("不在...中", "CompareSign_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getName5() {
        return new MultiLangEnumBridge("为空", "CompareSign_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getName6() {
        return new MultiLangEnumBridge("不为空", "CompareSign_6", "epm-eb-common");
    }
}
