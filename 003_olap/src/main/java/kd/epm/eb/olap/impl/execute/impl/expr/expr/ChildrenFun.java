/*
 * Child-member set function: it supplies the name "Children", its wrapped set and the
 * DIRECTSUB_EXCLUDE range to AbstractRelationSetFun, and renders its MDX as Children(...) around
 * the set's own MDX.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * @Children[key](维度, 成员)：成员的直接下级
 */
public class ChildrenFun extends AbstractRelationSetFun {

    private SetFun setExpr;

    public SetFun getSetExpr() {
        return setExpr;
    }

    public void setSetExpr(SetFun setExpr) {
        this.setExpr = setExpr;
    }

    @Override
    protected String getFunName() {
        return "Children";
    }

    @Override
    protected IExpress getArgument() {
        return setExpr;
    }

    @Override
    protected RangeEnum getRange() {
        // Matches the doc's "direct children" meaning: one level down only.
        return RangeEnum.DIRECTSUB_EXCLUDE;
    }

    @Override
    public String toMdx(Environment env) {
        String inner = setExpr.toMdx(env);
        // Children(<Member>) / Children(<Set>) 是注册到算法包的自定义函数
        return "Children(" + inner + ")";
    }
}
