/*
 * Single-method contract that transforms one read row and returns the result.
 */
package kd.epm.eb.common.olapdao.valueConverter;

/**
 * 读取多维数据时对每行取值（值在第0位，之后为各维度成员）的转换
 */
public interface ValueConverter {

    Object[] convert(Object[] values);
}
