/*
 * Contract for condition nodes. getResult evaluates a node against a ConditionContext, and select
 * registers the dimension groups and members it needs before data is fetched. The default methods
 * give shared helpers for a single condition row and for results that carry empty display text.
 */
package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;

/**
 * 条件执行器
 */
public interface IConditionExecutor {

    /**
     * 计算条件
     */
    ConditionResult getResult(ConditionContext context);

    /**
     * 收集条件要取的数据
     */
    void select(DatasetSelContext selContext);

    /**
     * 收集一个条件行两侧的维度组
     */
    default void select(Condition condition, DatasetSelContext selContext) {
        if (condition == null || selContext == null) {
            return;
        }
        // Both sides of a condition row are passed on as dimension group ids; addDimGroup drops
        // null, zero and repeated ids.
        selContext.addDimGroup(condition.getLeftVal());
        selContext.addDimGroup(condition.getRightVal());
    }

    /**
     * 不展示结果数据的结果
     */
    default ConditionResult getDefaultResult(boolean succeed) {
        ConditionResult result = new ConditionResult();
        // Uses empty text rather than null, which lets callers such as ConditionAndExecutor test
        // the text for emptiness.
        result.setResult("");
        result.setSucceed(succeed);
        return result;
    }

    default ConditionResult getFalseResult() {
        return getDefaultResult(false);
    }
}
