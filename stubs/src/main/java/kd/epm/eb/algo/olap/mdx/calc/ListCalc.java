/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.ListCalc: a set-valued compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface ListCalc extends Calc {
    IList evaluateList(Evaluator evaluator) throws OlapException;
}
