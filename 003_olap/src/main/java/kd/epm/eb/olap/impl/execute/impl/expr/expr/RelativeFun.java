/*
 * Represents @Relative, a relation set function over the ALL_DETAIL range whose argument is a set
 * function.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * @Relative[key](维度, 成员)：成员的所有明细下级
 */
public class RelativeFun extends AbstractRelationSetFun {

    private SetFun setExpr;

    public SetFun getSetExpr() {
        return setExpr;
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    @Override
    protected String getFunName() {
        return "Relative";
    }

    @Override
    protected IExpress getArgument() {
        return setExpr;
    }

    @Override
    protected RangeEnum getRange() {
        return RangeEnum.ALL_DETAIL;
    }

    @Override
    public String toMdx(Environment env) {
        String inner = setExpr.toMdx(env);
        // A single member is braced so that Descendants gets a set: member MDX m becomes
        // Descendants({m},,LEAVES).
        String set = setExpr instanceof SingleMemberExpr ? "{" + inner + "}" : inner;
        return "Descendants(" + set + ",,LEAVES)";
    }
}
