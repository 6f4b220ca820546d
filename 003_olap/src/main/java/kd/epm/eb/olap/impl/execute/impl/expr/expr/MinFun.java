package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/**
 * @Min(a, b, ...)：参数中的最小值，MDX为嵌套的 IIF(a < b, a, b)
 */
public class MinFun extends AbstractMaxMinFun {

    @Override
    protected String getFunName() {
        return "Min";
    }

    @Override
    protected String getCompareOperator() {
        return "<";
    }
}
