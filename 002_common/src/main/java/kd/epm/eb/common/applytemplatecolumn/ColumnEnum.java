/*
 * Lists the column kinds, each pairing a localized label with a numeric code that is used to look
 * the kind up again. getByValue maps a stored code back to its constant, and getName loads the
 * label through MultiLangEnumBridge each time it is asked.
 */
package kd.epm.eb.common.applytemplatecolumn;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ColumnEnum {
    /**
     * Declaration order differs from the codes, so ordinal() must not stand in for getValue(); for
     * example, Dimension has ordinal 4 but value 1.
     */
    RowDimension (getRowDimension(),11),
    DimensionData (getDimensionData(),12),
    Date (getDate(),13),
    Enum (getEnum(),14),
    Dimension(getDimension(),1),
    Text(getText(),3),
    Measure(getMeasure(),2),
    RelationDimension(getRelationDimension(),4),
    RelationValue(getRelationValue(),5),
    Cal(getCal(),6),
    NumberC(getNumberC(),7),
    CheckBox(getCheckBox(),8),
    Others (getOther(),9),
    FixedValue (getFixedValue(),10);


    private MultiLangEnumBridge name;
    private int value;

    private ColumnEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Asks the bridge for the label on every call instead of keeping a string loaded earlier.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() linearly. The codes 1 to 14 are unique, so the first match is the only one.
     * Any other code, such as 0 or 15, yields null, which callers must handle.
     */
    public static ColumnEnum getByValue(int value) {
        for (final ColumnEnum c : values()) {
            if (c.getValue() == value) {
                return c;
            }
        }
        return null;
    }

    /**
     * Each helper builds a fresh bridge from three fixed strings. These helpers run once each,
     * while the constants are created.
     */
    private static MultiLangEnumBridge getDimension() {
        return new MultiLangEnumBridge("维度","ColumnEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getRowDimension() {
        return new MultiLangEnumBridge("行维度","ColumnEnum_11","epm-eb-common");
    }
    private static MultiLangEnumBridge getDimensionData() {
        return new MultiLangEnumBridge("维度数据","ColumnEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getDate() {
        return new MultiLangEnumBridge("日期","ColumnEnum_13","epm-eb-common");
    }

    private static MultiLangEnumBridge getEnum() {
        return new MultiLangEnumBridge("枚举","ColumnEnum_14","epm-eb-common");
    }
    private static MultiLangEnumBridge getText() {
        return new MultiLangEnumBridge("文本","ColumnEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getMeasure() {
        return new MultiLangEnumBridge("度量值","ColumnEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getRelationDimension() {
        return new MultiLangEnumBridge("关联维度","ColumnEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getRelationValue() {
        return new MultiLangEnumBridge("关联值","ColumnEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getCal() {
        return new MultiLangEnumBridge("计算值","ColumnEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getNumberC() {
        return new MultiLangEnumBridge("数值","ColumnEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getCheckBox() {
        return new MultiLangEnumBridge("复选框","ColumnEnum_8","epm-eb-common");
    }
    private static MultiLangEnumBridge getOther() {
        return new MultiLangEnumBridge("其它列不用与显示","ColumnEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getFixedValue() {
        return new MultiLangEnumBridge("固定值","ColumnEnum_10","epm-eb-common");
    }
}
