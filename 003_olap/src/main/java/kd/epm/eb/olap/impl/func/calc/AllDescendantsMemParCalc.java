/*
 * MDX list calculation that evaluates one member expression and returns that member's immediate
 * children, as read from the evaluator's schema reader.
 */
package kd.epm.eb.olap.impl.func.calc;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

/**
 * Collects the children of a member; empty for a null or leaf member.
 *
 */
public class AllDescendantsMemParCalc
    extends AbstractMemberListCalc {

    MemberCalc memberCalc;

    public AllDescendantsMemParCalc(
        Exp exp,
        MemberCalc memberCalc) {
        super(exp, new Calc[] {memberCalc});
        this.memberCalc = memberCalc;
    }

    public IMemberList evaluateMemberList(Evaluator evaluator)
        throws OlapException
    {
        Member member = memberCalc.evaluateMember(evaluator);
        // The null check comes first so isLeaf is never asked of a null member; both cases return
        // the shared EMPTY constant rather than a new list.
        if (member.isNull() || member.isLeaf())
            return IMemberList.EMPTY;
        // Children are added into a new list from the factory instead of returning the schema
        // reader's list object.
        IMemberList result = ListFactoryFactory.getListFactory().createMemberList();
        result.addList(evaluator.getSchemaReader().getMemberChildren(member));
        return result;
    }
}
