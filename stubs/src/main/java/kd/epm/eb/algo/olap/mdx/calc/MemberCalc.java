/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.calc.MemberCalc: a member-valued compiled expression. */
package kd.epm.eb.algo.olap.mdx.calc;


import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface MemberCalc extends Calc {
    Member evaluateMember(Evaluator evaluator) throws OlapException;
}
