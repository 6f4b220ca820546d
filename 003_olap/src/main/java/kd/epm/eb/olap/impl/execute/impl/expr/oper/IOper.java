package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 二元运算符
 */
public interface IOper {

    /** 公式中的写法 */
    String getOper();

    /** 优先级：逻辑 1，比较 2，加减 3，乘除 4 */
    int getPriority();

    /** MDX中的写法 */
    default String toMdx() {
        return getOper();
    }

    /** 多维数据库公式中的写法 */
    default String toShrek() {
        return getOper();
    }

    /** 运算结果是否为逻辑值 */
    default boolean isLogical() {
        return getPriority() <= 2;
    }
}
