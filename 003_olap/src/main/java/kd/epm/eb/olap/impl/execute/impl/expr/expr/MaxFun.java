package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/**
 * @Max(a, b, ...)：参数中的最大值，MDX为嵌套的 IIF(a > b, a, b)
 */
public class MaxFun extends AbstractMaxMinFun {

    @Override
    protected String getFunName() {
        return "Max";
    }

    @Override
    protected String getCompareOperator() {
        return ">";
    }
}
