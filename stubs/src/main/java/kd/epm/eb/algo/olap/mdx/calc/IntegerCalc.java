/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.IntegerCalc: an integer compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface IntegerCalc extends Calc {
    int evaluateInteger(Evaluator evaluator) throws OlapException;
}
