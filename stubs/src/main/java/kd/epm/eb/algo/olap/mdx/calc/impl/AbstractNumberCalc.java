/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractNumberCalc: base of numeric calcs. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;
import kd.epm.eb.algo.olap.util.Util;

public abstract class AbstractNumberCalc extends AbstractCalc implements BigDecimalCalc, IntegerCalc {

    protected AbstractNumberCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    public abstract Number evaluateNumber(Evaluator evaluator) throws OlapException;

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateNumber(evaluator);
    }

    @Override
    public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
        return Util.toBigDecimal(evaluateNumber(evaluator));
    }

    @Override
    public int evaluateInteger(Evaluator evaluator) throws OlapException {
        Number n = evaluateNumber(evaluator);
        if (n == null) {
            throw new OlapException("empty value where an integer is needed: " + (exp == null ? "" : exp.toMdx()));
        }
        return n.intValue();
    }

    @Override
    protected Type getDefaultType() {
        return ScalarType.NUMERIC;
    }
}
