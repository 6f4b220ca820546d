/*
 * MDX boolean calculation that evaluates its wrapped boolean calc on a pushed evaluator rather
 * than on the caller's evaluator, returning the inner result unchanged.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractBooleanCalc;

public class IsAttributeCalc
    extends AbstractBooleanCalc
{
    private BooleanCalc calc;

    public IsAttributeCalc(Exp exp, BooleanCalc calc)
    {
        super(exp, new Calc[] {calc});
        this.calc = calc;
    }

    public boolean evaluateBoolean(Evaluator evaluator) throws OlapException {
    	Evaluator evaluator2 = evaluator.push();
        return calc.evaluateBoolean(evaluator2);
    }
}
