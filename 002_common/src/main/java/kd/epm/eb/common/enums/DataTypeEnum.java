/*
 * Storage types of metric values that mirror MetricDataTypeEnum one to one: each constant reuses
 * that enum's index string, so getDataTypeEnumByIndex maps a metric data-type index back to a
 * storage type.
 */
package kd.epm.eb.common.enums;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 度量值的存储类型（按度量数据类型划分）
 */
public enum DataTypeEnum {
    CURRENCY(MetricDataTypeEnum.CURRENCY.getIndex()),
    NONMONETARY(MetricDataTypeEnum.NONMONETARY.getIndex()),
    RATE(MetricDataTypeEnum.RATE.getIndex()),
    TXT(MetricDataTypeEnum.TEXT.getIndex()),
    DATETP(MetricDataTypeEnum.DATE.getIndex()),
    ENUMTP(MetricDataTypeEnum.ENUM.getIndex());

    private final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum e : values()) {
            // The constant's index is the receiver of equals, so a null argument matches nothing,
            // and it and an unknown index such as "9" both return null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
