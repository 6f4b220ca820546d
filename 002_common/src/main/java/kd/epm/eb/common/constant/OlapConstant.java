/*
 * Holds the dimension numbers every multidimensional query must fix and the measure column name;
 * not instantiable. The list is built from SysDimensionEnum numbers in the order entity, account,
 * budget period, version, data type, change type, audit trail, currency, metric.
 */
package kd.epm.eb.common.constant;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 多维数据常量
 */
public class OlapConstant {

    /** 查询多维数据时必须指定的维度 */
    public static final String[] DEFAULT_EPM_FIX_DIMENSION = {SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber()};

    /** 度量字段 */
    public static final String MEASURE_MONEY = "FMONEY";

    private OlapConstant() {
    }
}
