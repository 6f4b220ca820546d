/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc: base of calcs giving a member list. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public abstract class AbstractMemberListCalc extends AbstractListCalc {

    protected AbstractMemberListCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    public abstract IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException;

    @Override
    public IList evaluateList(Evaluator evaluator) throws OlapException {
        return evaluateMemberList(evaluator);
    }
}
