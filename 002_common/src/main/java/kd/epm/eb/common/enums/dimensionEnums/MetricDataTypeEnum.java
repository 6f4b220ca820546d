/*
 * Data types of metric members, keyed by the index strings "1" to "6", plus classifiers that sort
 * an index into the number, date or string group. Each classifier first resolves the index through
 * getByIndex, which returns null for null or unknown input.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 度量成员的数据类型
 */
public enum MetricDataTypeEnum {
    CURRENCY(new MultiLangEnumBridge("货币", "MetricDataTypeEnum_0", "epm-eb-common"), "1"),
    NONMONETARY(new MultiLangEnumBridge("非货币", "MetricDataTypeEnum_1", "epm-eb-common"), "2"),
    RATE(new MultiLangEnumBridge("比例", "MetricDataTypeEnum_2", "epm-eb-common"), "3"),
    TEXT(new MultiLangEnumBridge("文本", "MetricDataTypeEnum_3", "epm-eb-common"), "4"),
    DATE(new MultiLangEnumBridge("日期", "MetricDataTypeEnum_4", "epm-eb-common"), "5"),
    ENUM(new MultiLangEnumBridge("枚举", "MetricDataTypeEnum_5", "epm-eb-common"), "6");

    private final MultiLangEnumBridge name;
    private final String index;

    MetricDataTypeEnum(MultiLangEnumBridge name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    public static MetricDataTypeEnum getByIndex(String index) {
        if (index == null) {
            return null;
        }
        for (MetricDataTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** 数值型：货币、非货币、比例；未设置类型按数值处理 */
    public static boolean isNumber(String index) {
        MetricDataTypeEnum e = getByIndex(index);
        // A null or unknown index such as "9" leaves e null, which counts as numeric here. So
        // isNumber(null) is true, while isDate and isString are false for the same input.
        return e == null || e == CURRENCY || e == NONMONETARY || e == RATE;
    }

    public static boolean isDate(String index) {
        return DATE == getByIndex(index);
    }

    /** 文本型：文本、枚举 */
    public static boolean isString(String index) {
        MetricDataTypeEnum e = getByIndex(index);
        // Null and unknown indexes fall outside both text types and give false. For example, "4"
        // and "6" give true and "1" gives false.
        return e == TEXT || e == ENUM;
    }
}
