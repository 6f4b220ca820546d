/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.ExpCompiler: compiles expressions into typed calcs. */
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;

public interface ExpCompiler {
    Calc compile(Exp exp) throws OlapException;

    MemberCalc compileMember(Exp exp) throws OlapException;

    IntegerCalc compileInteger(Exp exp) throws OlapException;

    ListCalc compileList(Exp exp) throws OlapException;

    DimensionCalc compileDimension(Exp exp) throws OlapException;

    BooleanCalc compileBoolean(Exp exp) throws OlapException;

    BigDecimalCalc compileBigDecimal(Exp exp) throws OlapException;
}
