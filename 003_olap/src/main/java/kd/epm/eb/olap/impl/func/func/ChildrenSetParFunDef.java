/*
 * Defines the form of Children whose single argument is a set. compileCall compiles that argument
 * as a list and passes the call and the list calc to AllDescendantsSetParCalc, which computes the
 * result. It shares its name with ChildrenMemParFunDef, and the usage texts of the two differ only
 * in the kind of argument.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.olap.impl.func.calc.AllDescendantsSetParCalc;

public class ChildrenSetParFunDef extends FunDefBase {
    public static final ChildrenSetParFunDef instance = new ChildrenSetParFunDef();

    public ChildrenSetParFunDef() {
        super("Children", "Children(<Set>)",
                "Returns the set of the all descendants of a set.", "fxx");
    }

    public Calc compileCall(FunCall call, ExpCompiler compiler)
            throws OlapException {
        ListCalc listCalc=compiler.compileList(call.getArg(0));
        return new AllDescendantsSetParCalc(call, listCalc);
    }
}
