/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberCalc: base of member-valued calcs. */
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractMemberCalc extends AbstractCalc implements MemberCalc {

    protected AbstractMemberCalc(Exp exp, Calc[] calcs) {
        super(exp, calcs);
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateMember(evaluator);
    }

    @Override
    protected Type getDefaultType() {
        return MemberType.Unknown;
    }
}
