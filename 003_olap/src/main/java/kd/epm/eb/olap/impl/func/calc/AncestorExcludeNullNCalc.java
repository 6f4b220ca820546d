/*
 * MDX member calculation that walks up from a member by a given distance through
 * FuncUtil2.ancestor, and swaps ancestors of one member type for the hierarchy's not-calc null
 * member.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.IntegerCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc;
import kd.epm.eb.algo.olap.mdx.func.FuncUtil2;

/**
 * 排除空值表达
 */
public class AncestorExcludeNullNCalc
    extends AbstractMemberCalc {

    MemberCalc memberCalc;
    IntegerCalc distanceCalc;
    public AncestorExcludeNullNCalc(
        Exp exp,
        MemberCalc memberCalc,
        IntegerCalc distanceCalc)
    {
        super(exp, new Calc[] {memberCalc, distanceCalc});
        this.memberCalc = memberCalc;
        this.distanceCalc = distanceCalc;
    }

    public Member evaluateMember(Evaluator evaluator) throws OlapException {
        // The distance is evaluated before the member; both come from the child calcs registered
        // with the superclass.
        int distance = distanceCalc.evaluateInteger(evaluator);
        Member member = memberCalc.evaluateMember(evaluator);
        Member ancestor = FuncUtil2.ancestor(evaluator, member, distance, null);
        // When the ancestor's member type is 16, the result becomes the not-calc null member of
        // the starting member's hierarchy instead of that ancestor.
        if(16 == ancestor.getMemberType()) {
        	ancestor = member.getHierarchy().getNotCalcNullMember();
        }
        return ancestor;
    }
}
