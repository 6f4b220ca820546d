/*
 * Defines ToNumber, which returns the BigDecimal value of its single argument as a Number.
 * compileCall compiles the argument once and returns an anonymous number calc. On each evaluation
 * that calc gives null in place of the library's null marker and returns the decimal itself
 * otherwise.
 */
package kd.epm.eb.olap.impl.func.func;

import java.math.BigDecimal;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.BigDecimalCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractNumberCalc;
import kd.epm.eb.algo.olap.util.Util;

public class ToNumberFunDef extends FunDefBase {

    public static final ToNumberFunDef instance = new ToNumberFunDef();

    public ToNumberFunDef() {
        super("ToNumber", "ToNumber(<Tuple>)", "Returns the maximum value of two numeric expression.", "fnn");
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        final BigDecimalCalc argCalc = compiler.compileBigDecimal(call.getArg(0));
        return new AbstractNumberCalc(call, new Calc[]{argCalc}) {
            @Override
            public Number evaluateNumber(Evaluator evaluator) throws OlapException {
                BigDecimal value = argCalc.evaluateBigDecimal(evaluator);
                // the null sentinel becomes a real null
                if(value == Util.nullValue) {
                    return null;
                }
                return value;
            }
        };
    }
}
