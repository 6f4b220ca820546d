/*
 * Evaluates a logical OR of the left and right sub-conditions held by ConditionExecutor, trying
 * the left side first.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 或：任一侧成功即成功，返回成功一侧的结果；都失败时返回左侧结果
 */
public class ConditionOrExecutor extends ConditionExecutor {

    @Override
    public ConditionResult getResult(ConditionContext context) {
        // As with AND, no operands gives success with empty text, and a single operand decides
        // alone.
        if (left == null && right == null) {
            return getDefaultResult(true);
        }
        if (left == null || right == null) {
            return (left != null ? left : right).getResult(context);
        }
        ConditionResult leftResult = left.getResult(context);
        // The right side is skipped once the left side succeeds.
        if (leftResult.isSucceed()) {
            return leftResult;
        }
        ConditionResult rightResult = right.getResult(context);
        if (rightResult.isSucceed()) {
            return rightResult;
        }
        // Both sides failed, so the caller sees the left side's failure.
        return leftResult;
    }

    @Override
    protected String getSign() {
        return "or";
    }
}
