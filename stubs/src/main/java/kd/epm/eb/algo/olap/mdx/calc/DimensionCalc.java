/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.DimensionCalc: a dimension-valued compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface DimensionCalc extends Calc {
    Dimension evaluateDimension(Evaluator evaluator) throws OlapException;
}
