/*
 * Two modes of the member F7: normal and float.
 */
package kd.epm.eb.common.entity.memberF7;

/**
 * 成员F7的模式：普通、浮动
 */
public enum F7PatternEnum {
    NORMAL,
    FLOAT
}
