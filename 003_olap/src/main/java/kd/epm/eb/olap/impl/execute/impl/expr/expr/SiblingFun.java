/*
 * Represents @Sibling, a relation set function over the PEERS range whose argument is a single
 * member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * @Sibling[key](维度, 成员)：成员的同级成员（含本身）
 */
public class SiblingFun extends AbstractRelationSetFun {

    private SingleMemberExpr memberExpr;

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    @Override
    protected String getFunName() {
        return "Sibling";
    }

    @Override
    protected IExpress getArgument() {
        return memberExpr;
    }

    @Override
    protected RangeEnum getRange() {
        return RangeEnum.PEERS;
    }

    @Override
    public String toMdx(Environment env) {
        String inner = memberExpr.toMdx(env);
        // Member MDX m becomes m.Siblings; no braces are added because .Siblings is applied to the
        // member directly.
        return inner + ".Siblings";
    }
}
