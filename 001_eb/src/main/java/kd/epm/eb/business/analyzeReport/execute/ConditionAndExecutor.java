/*
 * Evaluates a logical AND of the left and right sub-conditions held by ConditionExecutor, stopping
 * at the first side that fails.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 且：左右都成功才成功；结果数据取最后一个有结果的一侧
 */
public class ConditionAndExecutor extends ConditionExecutor {

    @Override
    public ConditionResult getResult(ConditionContext context) {
        // With no operands the condition counts as met, with empty result text.
        if (left == null && right == null) {
            return getDefaultResult(true);
        }
        // A single operand decides the whole result alone.
        if (left == null || right == null) {
            return (left != null ? left : right).getResult(context);
        }
        ConditionResult leftResult = left.getResult(context);
        // The right side is not evaluated when the left side fails.
        if (!leftResult.isSucceed()) {
            return leftResult;
        }
        ConditionResult rightResult = right.getResult(context);
        if (!rightResult.isSucceed()) {
            return rightResult;
        }
        ConditionResult result = getDefaultResult(true);
        // The right text wins unless it is empty: left "A" with right "" gives "A", while left "A"
        // with right "B" gives "B".
        result.setResult(isEmpty(rightResult.getResult()) ? leftResult.getResult() : rightResult.getResult());
        return result;
    }

    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    @Override
    protected String getSign() {
        return "and";
    }
}
