/*
 * Evaluates a list of result groups in order and stops at the first that succeeds. It records the
 * ResultJdCondition at the same position in the configured MultiResultCondition. The executor list
 * and the condition's group list are paired by index, so they must be built in the same order.
 * getMatchedCondition reflects only the latest getResult call.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;

/**
 * 多结果条件：依次计算各结果组，第一个成功的结果组给出预警图形和文字
 */
public class MultiResConditionExecutor implements IConditionExecutor {

    private List<IConditionExecutor> executorList = new ArrayList<>(4);
    private MultiResultCondition condition;
    /** 最近一次计算命中的结果组，未命中为 null */
    private ResultJdCondition matchedCondition;

    @Override
    public ConditionResult getResult(ConditionContext context) {
        // Cleared first, so a run with no hit does not keep the previous run's match.
        matchedCondition = null;
        for (int i = 0; i < executorList.size(); i++) {
            ConditionResult result = executorList.get(i).getResult(context);
            if (result.isSucceed()) {
                // These guards keep a missing condition or a shorter group list from throwing; the
                // result is still returned but with no matched group. For example, with three
                // executors and two groups, a success at index 2 leaves matchedCondition null.
                if (condition != null && condition.getConditions() != null && i < condition.getConditions().size()) {
                    matchedCondition = condition.getConditions().get(i);
                }
                return result;
            }
        }
        // Reached when no group succeeded or the list is empty.
        return getFalseResult();
    }

    @Override
    public void select(DatasetSelContext selContext) {
        // Selection visits every group, because which one will match is known only once data has
        // been fetched.
        executorList.forEach(executor -> executor.select(selContext));
    }

    public List<IConditionExecutor> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<IConditionExecutor> executorList) {
        // Null is replaced by an empty list, so getResult and select need no null check.
        this.executorList = executorList == null ? new ArrayList<>(0) : executorList;
    }

    public MultiResultCondition getCondition() {
        return condition;
    }

    public void setCondition(MultiResultCondition condition) {
        this.condition = condition;
    }

    public ResultJdCondition getMatchedCondition() {
        return matchedCondition;
    }

    @Override
    public String toString() {
        return "MultiRes" + executorList;
    }
}
