/*
 * Logical OR at priority 1, below comparisons at 2; written " OR " in MDX and " || " in Shrek
 * text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.oper;

/**
 * 逻辑或 OR(a,b)
 */
public class OrOper implements IOper {

    @Override
    public String getOper() {
        return "OR";
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public String toMdx() {
        return " OR ";
    }

    @Override
    public String toShrek() {
        return " || ";
    }
}
