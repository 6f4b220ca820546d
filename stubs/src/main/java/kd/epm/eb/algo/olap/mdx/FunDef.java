/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.FunDef: a function definition that compiles calls. */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public interface FunDef {
    String getName();

    String getSignature();

    String getDescription();

    /** flags: syntax char, return category, then one category per parameter (m member, x set, n numeric, b boolean, d dimension, s string) */
    String getFlags();

    char getReturnCategory();

    char[] getParameterCategories();

    Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException;
}
