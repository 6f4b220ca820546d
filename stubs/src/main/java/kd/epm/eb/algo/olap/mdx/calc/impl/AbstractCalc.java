/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractCalc: base of compiled expressions. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractCalc implements Calc {
    protected final Exp exp;
    private final Calc[] calcs;

    protected AbstractCalc(Exp exp, Calc[] calcs) {
        this.exp = exp;
        this.calcs = calcs == null ? new Calc[0] : calcs;
    }

    @Override
    public Calc[] getCalcs() {
        return calcs;
    }

    @Override
    public Type getType() {
        Type type = exp == null ? null : exp.getType();
        return type == null ? getDefaultType() : type;
    }

    /** the type when the expression does not give one */
    protected abstract Type getDefaultType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + (exp == null ? "" : "(" + exp.toMdx() + ")");
    }
}
