/*
 * Defines the Children function that takes one member. compileCall compiles that argument as a
 * member and wraps it, with the call, in AllDescendantsMemParCalc, which computes the result.
 * ChildrenSetParFunDef uses the same function name but takes a set as its argument.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.olap.impl.func.calc.AllDescendantsMemParCalc;

public class ChildrenMemParFunDef extends FunDefBase {
    public static final ChildrenMemParFunDef instance = new ChildrenMemParFunDef();

    public ChildrenMemParFunDef() {
        super("Children", "Children(<Member>)",
                "Returns the set of the all descendants of a set.", "fxm");
    }

    public Calc compileCall(FunCall call, ExpCompiler compiler)
            throws OlapException {
        MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        return new AllDescendantsMemParCalc(call, memberCalc);
    }
}
