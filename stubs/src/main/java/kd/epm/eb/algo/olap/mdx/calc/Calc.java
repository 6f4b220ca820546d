/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.Calc: a compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.type.Type;

public interface Calc {
    Object evaluate(Evaluator evaluator) throws OlapException;

    Type getType();

    /** the operand calcs */
    Calc[] getCalcs();
}
