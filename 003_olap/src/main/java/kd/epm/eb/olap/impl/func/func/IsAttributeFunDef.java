/*
 * Defines IsAttribute, a function with one search-condition argument. compileCall compiles that
 * argument as a boolean calc and wraps it, with the call, in IsAttributeCalc, which decides the
 * result. This class only chooses how the argument is compiled.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.olap.impl.func.calc.IsAttributeCalc;

public class IsAttributeFunDef extends FunDefBase {
    public static final IsAttributeFunDef instance=new IsAttributeFunDef();
    public IsAttributeFunDef(){
        super("IsAttribute", "IsAttribute(<Search Condition>)",
                "Determines currentMember properties is some properties", "fbb");
    }
    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        BooleanCalc booleanCalc=compiler.compileBoolean(call.getArg(0));
        return new IsAttributeCalc(call, booleanCalc);
    }
}
