/*
 * Kind of a display block: plain text or a member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * 公式展示块的类型：文字或成员（成员块可点击并带值）
 */
public enum ExprPanelType {
    String,
    Member
}
