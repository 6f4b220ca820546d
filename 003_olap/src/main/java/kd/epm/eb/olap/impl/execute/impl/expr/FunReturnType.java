/*
 * Return types that a formula node can report.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

/**
 * 公式节点的返回类型
 */
public enum FunReturnType {
    Numeric,
    String,
    Date,
    Boolean,
    Member,
    /** 成员集合 */
    Set,
    /** 没有类型的单词（维度编码、关键字等） */
    Word
}
