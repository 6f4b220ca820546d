/*
 * Actual Java types a fetched value can take: decimal, string or date.
 */
package kd.epm.eb.common.enums;

/**
 * 取值的实际数据类型
 */
public enum RealDataType {
    BigDecimal,
    String,
    Date
}
