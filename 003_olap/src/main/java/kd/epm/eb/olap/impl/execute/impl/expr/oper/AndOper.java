/*
 * Logical AND at priority 1, below comparisons at 2; written " AND " in MDX and " && " in Shrek
 * text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 逻辑与 AND(a,b)
 */
public class AndOper implements IOper {

    @Override
    public String getOper() {
        return "AND";
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String toMdx() {
        return " AND ";
    }

    @Override
    public String toShrek() {
        return " && ";
    }
}
