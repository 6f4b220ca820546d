/*
 * Defines FirstMember, which takes a set and a dimension. compileCall compiles the first argument
 * as a list and the second as a dimension, in that order, and hands both with the call to
 * FirstDescendantSetParCalc. Nothing is evaluated here; compileCall only builds the calc object,
 * and the returned calc does the work.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.DimensionCalc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.olap.impl.func.calc.FirstDescendantSetParCalc;

public class FirstMemberSetParFunDef extends FunDefBase{
    public static final FirstMemberSetParFunDef instance = new FirstMemberSetParFunDef();
    public FirstMemberSetParFunDef(){
        super("FirstMember","FirstMember(<Set>,<Dimension>)",
                "Returns the first descendant of a set.",
                "fmxd"
        );
    }
    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        ListCalc listCalc=compiler.compileList(call.getArg(0));
        DimensionCalc dimCalc=compiler.compileDimension(call.getArg(1));
        return new FirstDescendantSetParCalc(call,listCalc,dimCalc);
    }
}
