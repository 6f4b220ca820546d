/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.BooleanCalc: a boolean compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface BooleanCalc extends Calc {
    boolean evaluateBoolean(Evaluator evaluator) throws OlapException;
}
