/*
 * Minimum-over-range function: it exposes the member and set arguments as arg0 and arg1 of
 * AbstractRangeFun, and supplies the MDX name "Min" and ToolEnum.MinRange.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/**
 * @MinRange(成员, 成员集合)：成员在集合各成员上的值的最小值，MDX为 Min({Distinct(集合)*成员})
 */
public class MinRangeFun extends AbstractRangeFun {

    public MdxMemberExpr getArg0() {
        return getMemberExpr();
    }

    public void setArg0(MdxMemberExpr arg0) {
        setMemberExpr(arg0);
    }

    public SetFun getArg1() {
        return getSetExpr();
    }

    public void setArg1(SetFun arg1) {
        setSetExpr(arg1);
    }

    @Override
    protected String getMdxFunName() {
        return "Min";
    }

    @Override
    protected ToolEnum getToolEnum() {
        return ToolEnum.MinRange;
    }
}
