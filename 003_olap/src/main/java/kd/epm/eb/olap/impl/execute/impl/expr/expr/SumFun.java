/*
 * Plugs the MDX function name "Sum" and ToolEnum.SumRange into AbstractRangeFun for summing a
 * member over a member set.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.common.rule.edit.ToolEnum;

/**
 * @SumRange(成员, 成员集合)：成员在集合各成员上的值的求和，MDX为 Sum({Distinct(集合)*成员})
 */
public class SumFun extends AbstractRangeFun {

    @Override
    protected String getMdxFunName() {
        return "Sum";
    }

    @Override
    protected ToolEnum getToolEnum() {
        return ToolEnum.SumRange;
    }
}
