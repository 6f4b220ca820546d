/*
 * Read access to a cell or property value that may be a number, text or another object.
 */
package kd.epm.eb.olap.api.base;

import java.math.BigDecimal;

/**
 * 多维数据的值：数值、文字或其他对象
 */
public interface IKDValue {

    Object getObject();

    boolean isString();

    String getString();

    boolean isDecimal();

    /** 数值（文字能转为数字时也转换），不是数值时为 null */
    BigDecimal getDecimal();
}
