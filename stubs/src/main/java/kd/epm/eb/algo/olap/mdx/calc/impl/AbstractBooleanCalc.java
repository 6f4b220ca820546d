/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc: base of boolean calcs. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractBooleanCalc extends AbstractCalc implements BooleanCalc {

    protected AbstractBooleanCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateBoolean(evaluator);
    }

    @Override
    protected Type getDefaultType() {
        return ScalarType.BOOLEAN;
    }
}
