/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractDimensionCalc: base of dimension-valued calcs. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.DimensionCalc;
import kd.epm.eb.algo.olap.mdx.type.ScalarType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractDimensionCalc extends AbstractCalc implements DimensionCalc {

    protected AbstractDimensionCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateDimension(evaluator);
    }

    @Override
    protected Type getDefaultType() {
        return ScalarType.DIMENSION;
    }
}
