/*
 * Month, quarter and year granularity for budget control, valued 1, 2 and 3, each with a localized
 * name.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制的区间明细分类
 */
public enum BgControlPeriodTypeEnum {
    MONTH(new MultiLangEnumBridge("月度", "BgControlPeriodTypeEnum_0", "epm-eb-common"), 1),
    QUARTER(new MultiLangEnumBridge("季度", "BgControlPeriodTypeEnum_1", "epm-eb-common"), 2),
    YEAR(new MultiLangEnumBridge("年度", "BgControlPeriodTypeEnum_2", "epm-eb-common"), 3);

    private final MultiLangEnumBridge name;
    private final int value;

    BgControlPeriodTypeEnum(MultiLangEnumBridge name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the localized display name, not the constant: 2 gives the quarter's name, while null
     * or an unmatched value such as 4 gives null. The null check comes first because comparing
     * with an int unboxes value.
     */
    public static String getNameByValue(Integer value) {
        if (value == null) {
            return null;
        }
        for (BgControlPeriodTypeEnum e : values()) {
            if (e.value == value) {
                return e.getName();
            }
        }
        return null;
    }
}
