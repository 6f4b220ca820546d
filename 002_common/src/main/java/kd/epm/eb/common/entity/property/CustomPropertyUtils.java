/*
 * Decides by exclusion whether a dimension may carry custom properties. A fixed, unmodifiable set
 * holds the numbers of eight system dimensions, taken from SysDimensionEnum, that may not.
 */
package kd.epm.eb.common.entity.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 自定义属性工具
 */
public class CustomPropertyUtils {

    /** 不能设置自定义属性的维度 */
    private static final Set<String> NO_PROPERTY_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Scenario.getNumber())));

    private CustomPropertyUtils() {
    }

    /** 维度是否可以有自定义属性：组织、科目、变动类型、往来组织和自定义维度 */
    public static boolean hasCustomProperty(String dimNumber) {
        // Null gives false. Any other number not in the set gives true, including numbers this
        // class does not know.
        return dimNumber != null && !NO_PROPERTY_DIMS.contains(dimNumber);
    }
}
