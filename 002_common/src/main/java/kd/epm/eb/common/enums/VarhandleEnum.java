/*
 * Ways to treat an offset difference (by the larger amount, by the smaller amount, or posting it
 * to a specified account), keyed by the string values "1", "2" and "3", each with a localized
 * name.
 */
package kd.epm.eb.common.enums;

/**
 * 抵销差额处理方式
 */
public enum VarhandleEnum {
    USEBIG(new MultiLangEnumBridge("按大数抵销", "VarhandleEnum_0", "epm-eb-common"), "1"),
    USESMALL(new MultiLangEnumBridge("按小数抵销", "VarhandleEnum_1", "epm-eb-common"), "2"),
    SPECIFYACCOUNT(new MultiLangEnumBridge("差额计入指定科目", "VarhandleEnum_2", "epm-eb-common"), "3");

    private final MultiLangEnumBridge name;
    private final String value;

    VarhandleEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
