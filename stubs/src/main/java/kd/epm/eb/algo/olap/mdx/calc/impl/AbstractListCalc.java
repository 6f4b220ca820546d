/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc: base of set-valued calcs. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractListCalc extends AbstractCalc implements ListCalc {

    protected AbstractListCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateList(evaluator);
    }

    @Override
    protected Type getDefaultType() {
        return new SetType(MemberType.Unknown);
    }
}
