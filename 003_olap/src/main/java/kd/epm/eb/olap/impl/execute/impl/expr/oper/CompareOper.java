/*
 * Comparison operator at priority 2, so isLogical is true. MDX keeps the formula symbol, while
 * toShrek rewrites = as == and <> as !=.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 比较运算符 = <> < > <= >=
 */
public class CompareOper implements IOper {

    private final String oper;

    public CompareOper(String oper) {
        this.oper = oper;
    }

    @Override
    public String getOper() {
        return oper;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public String toShrek() {
        if ("=".equals(oper)) {
            return "==";
        }
        if ("<>".equals(oper)) {
            return "!=";
        }
        return oper;
    }
}
