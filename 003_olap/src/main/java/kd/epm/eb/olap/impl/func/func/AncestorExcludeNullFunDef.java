/*
 * Registers the AncestorExcludeNull function: the constructor gives the base class its name, usage
 * text, description and signature code, and compileCall turns a parsed call into a calc. The first
 * argument is compiled as a member and the second as an integer, and both go with the call to
 * AncestorExcludeNullNCalc, which computes the result.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.olap.impl.func.calc.AncestorExcludeNullNCalc;

public class AncestorExcludeNullFunDef extends FunDefBase {
    /**
     * This is a shared instance built once at class load, but the public constructor still lets
     * callers create others.
     */
    public static final AncestorExcludeNullFunDef instance=new AncestorExcludeNullFunDef();
    public AncestorExcludeNullFunDef(){
        super("AncestorExcludeNull", "AncestorExcludeNull(<Member>, {<Level>|<Numeric Expression>})",
                "Returns the ancestor of a member at a specified level.if ancestor is empty,returns empty set.",
                "fmmn"
        );
    }
    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        MemberCalc memberCalc=compiler.compileMember(call.getArg(0));
        IntegerCalc intCalc = compiler.compileInteger(call.getArg(1));
        return new AncestorExcludeNullNCalc(call,memberCalc,intCalc);
    }
}
