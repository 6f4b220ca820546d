/*
 * Defines MemberPropertiesFilter, which takes a set and a search condition. compileCall compiles
 * the set as a list and the condition as a boolean calc, then passes both with the call to
 * MemberPropertiesFilterCalc, which computes the result. The condition is compiled once here as a
 * calc object, so how often it is evaluated is decided by MemberPropertiesFilterCalc.
 */
package kd.epm.eb.olap.impl.func.func;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.FunDefBase;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.olap.impl.func.calc.MemberPropertiesFilterCalc;

public class MemberPropertiesFilterFunDef extends FunDefBase {
    public static final MemberPropertiesFilterFunDef instance=new MemberPropertiesFilterFunDef();
    public MemberPropertiesFilterFunDef(){
        super("MemberPropertiesFilter", "MemberPropertiesFilter(<Set>, <Search Condition>)",
        "Returns the set resulting from filtering a set based on a search condition by properties.", "fxxb");

    }
    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        ListCalc listCalc=compiler.compileList(call.getArg(0));
        BooleanCalc booleanCalc=compiler.compileBoolean(call.getArg(1));
        return new MemberPropertiesFilterCalc(call,listCalc,booleanCalc);
    }
}
