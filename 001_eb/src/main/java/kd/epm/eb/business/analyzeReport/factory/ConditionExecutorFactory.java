/*
 * Turns a stored condition record into a tree of executors that evaluate its rows.
 * parserAndSelParam walks the record's "entryentity" rows and groups them into result conditions,
 * each closed by a row flagged "isend". It also adds each row's source and compare ids to the
 * caller's VarParams. getExecutor then dispatches on the condition type and folds each group's row
 * executors into a binary tree of and/or executors, honouring brackets and otherwise evaluating
 * left to right.
 */
package kd.epm.eb.business.analyzeReport.factory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.analyzeReport.execute.ConditionAndExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionOrExecutor;
import kd.epm.eb.business.analyzeReport.execute.ConditionRowExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.MultiResConditionExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.AbstractCondition;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.IConditionData;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.condition.MultiResultCondition;
import kd.epm.eb.common.analysereport.pojo.condition.ResultJdCondition;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ConditionExecutorFactory {

    /**
     * 解析条件，并提取条件中的参数
     *
     * @param obj
     * @param varParams
     * @return
     */
    public static IConditionExecutor parserAndSelParam(DynamicObject obj, VarParams varParams) {
        // An absent or empty row collection returns null, and no ids are added to varParams.
        DynamicObjectCollection conditionRows = obj.getDynamicObjectCollection("entryentity");
        if (conditionRows != null && !conditionRows.isEmpty()) {
            MultiResultCondition multiResultCondition = new MultiResultCondition();
            //获取编码
            multiResultCondition.setNumber(obj.getString("number"));
            // Rows collect here until the next "isend" row; rows after the last such row are never
            // added to the result.
            ResultJdCondition condition = new ResultJdCondition();
            // A row's "connector" joins it to the row before, so it is written onto this previous
            // row; the first row of each group has none.
            Condition preCondition = null;
            for (DynamicObject row : conditionRows) {
                Condition conditionRow = new Condition();
                // 运算符
                conditionRow.setCompareSign(row.getString("comparesymbol"));
                // 连接符
                if (preCondition != null) {
                    //数据库中没有数据，默认为or
                    String connect = row.getString("connector");
                    // With no stored connector, rows A then B read as A or B.
                    if(StringUtils.isEmpty(connect)){
                        connect = "or";
                    }
                    preCondition.setConnectSign(connect);
                }
                // 基准类型
                conditionRow.setRightValueType(row.getString("offsettype"));
                // 比较结果
                conditionRow.setRightNumVal(row.getBigDecimal("compareresult"));
                // 源
                conditionRow.setLeftVal(row.getLong("source.id"));
                // 比较
                conditionRow.setRightVal(row.getLong("compare.id"));
                varParams.getDimMemberGroupIds().add(conditionRow.getLeftVal());
                varParams.getDimMemberGroupIds().add(conditionRow.getRightVal());
                condition.addCondition(conditionRow);
                if (row.getBoolean("isend")) {
                    // 结果
                    condition.setGraph(row.getString("warngraph"));
                    condition.setWord(row.getString("worddisplay"));
                    // Only the exact string "1" turns number display on.
                    condition.setNumberDisplay("1".equals(row.getString("numberdisplay")));
                    multiResultCondition.getConditions().add(condition);
                    condition = new ResultJdCondition();
                    // Reset so the next group's first row does not set a connector on this group's
                    // last row.
                    preCondition = null;
                } else {
                    preCondition = conditionRow;
                }
            }
            return getExecutor(multiResultCondition);
        }
        return null;
    }
    
    public static IConditionExecutor getExecutor(@NotNull IConditionData conditionData){
        if(conditionData instanceof MultiResultCondition){
            return getMultiResultExecutor((MultiResultCondition) conditionData);
        }
        // Any type other than MultiResultCondition must be a JudgeCondition, or the cast throws
        // ClassCastException.
        return getJudgeExecutor((JudgeCondition) conditionData);
    }

    private static IConditionExecutor getMultiResultExecutor(@NotNull MultiResultCondition conditionData) {
        MultiResConditionExecutor executor = new MultiResConditionExecutor();
        List<ResultJdCondition> conditions = conditionData.getConditions();
        List<IConditionExecutor> executorList = new ArrayList<>(conditions.size());
        for (ResultJdCondition condition : conditions) {
            IConditionExecutor conditionExecutor = getJudgeExecutor(condition);
            executorList.add(conditionExecutor);
        }
        executor.setExecutorList(executorList);
        executor.setCondition(conditionData);
        return executor;
    }

    private static IConditionExecutor getJudgeExecutor(@NotNull JudgeCondition judgeCondition) {
        List<Condition> conditionList = judgeCondition.getConditionList();
        // The cast assumes every element of the judge's list is a Condition.
        return getExecutor(conditionList, condition -> {
            ConditionRowExecutor conditionRow = new ConditionRowExecutor();
            conditionRow.setConditionRow((Condition) condition);
            return conditionRow;
        });
    }

    /**
     *
     * @param allCondition 判断条件或者计算条件
     * @param rowExecutorBuilder
     * @return
     */
    public static ConditionExecutor getExecutor(List<? extends AbstractCondition> allCondition,
                                                Function<AbstractCondition,ConditionExecutor> rowExecutorBuilder) {
        //用于暂存执行器
        LinkedList<Object> conditionList = new LinkedList<>();
        // conditionList works as a stack (addFirst and poll both use the head) holding executors
        // whose right side is still open and "(" markers for unclosed brackets; i counts rows from
        // 1 to find the last one.
        int i = 1,size = allCondition.size();
        for (AbstractCondition condition : allCondition) {
            //构造行执行器
            ConditionExecutor conditionRow = rowExecutorBuilder.apply(condition);
            //左括号数量计算
            int bracketCount = condition.getRightB() - condition.getLeftB();
            ConditionExecutor executor;
            //最后一行不需要连接符
            if ("or".equals(condition.getConnectSign())
                    || "|".equals(condition.getConnectSign()) || i == size) {
                executor = new ConditionOrExecutor();
            } else if ("and".equals(condition.getConnectSign()) || "&".equals(condition.getConnectSign())) {
                executor = new ConditionAndExecutor();
            } else {
                executor = new ConditionOrExecutor();
            }
            // Each popped executor takes the current subtree as its right side and becomes the new
            // subtree, so A and B or C becomes (A and B) or C, with no and-over-or precedence.
            if (bracketCount >= 0) {
                Object preObj;
                do {
                    preObj = conditionList.poll();
                    if (preObj instanceof String) {
                        //只有为0时，左括号才可以入队
                        if (bracketCount == 0) {
                            conditionList.addFirst(preObj);
                        }
                        --bracketCount;
                    } else if (preObj instanceof ConditionExecutor) {
                        ConditionExecutor preObjCondition = (ConditionExecutor) preObj;
                        preObjCondition.setRight(conditionRow);
                        conditionRow = preObjCondition;
                    }
                    //如果元素为空且左括号没有消耗完，无需继续下去
                } while (bracketCount >= 0 && preObj != null);
            } else {
                //此时左括号剩余
                for (; bracketCount < 0; bracketCount++) {
                    conditionList.addFirst("(");
                }
            }
            executor.setLeft(conditionRow);
            conditionList.addFirst(executor);
            ++i;
        }
        // An empty list, or a leftover "(" at the head from unbalanced brackets, yields an empty
        // ConditionExecutor.
        Object result = conditionList.poll();
        if (result instanceof ConditionExecutor) {
            return (ConditionExecutor) result;
        }
        return new ConditionExecutor();
    }
}
