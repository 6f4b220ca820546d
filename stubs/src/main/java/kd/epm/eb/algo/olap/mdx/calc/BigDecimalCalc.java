/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc: a decimal compiled expression (null for an empty cell). */
package kd.epm.eb.algo.olap.mdx.calc;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface BigDecimalCalc extends Calc {
    BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException;
}
