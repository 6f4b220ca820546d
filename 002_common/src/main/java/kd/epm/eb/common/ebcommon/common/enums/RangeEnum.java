/*
 * Fourteen constants whose values run from 10 to 140 in steps of 10, so getValue() equals
 * (ordinal() + 1) * 10; no lookup by value is provided.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 成员范围值（与 {@link kd.epm.eb.common.enums.RangeEnum} 的索引一致）
 */
public enum RangeEnum {
    VALUE_10(10),
    VALUE_20(20),
    VALUE_30(30),
    VALUE_40(40),
    VALUE_50(50),
    VALUE_60(60),
    VALUE_70(70),
    VALUE_80(80),
    VALUE_90(90),
    VALUE_100(100),
    VALUE_110(110),
    VALUE_120(120),
    VALUE_130(130),
    VALUE_140(140);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
