/*
 * Holds the rows of one judge condition and serves two passes over them: selectQuote registers the
 * indicator ids each row refers to, and check writes a numbered error text for each row lacking a
 * source or a compare sign, then one more if brackets do not balance.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * A judge condition: condition rows joined by and/or with brackets.
 */
public class JudgeCondition implements IConditionData {

    private static final long serialVersionUID = 1L;

    private List<Condition> conditionList;

    /**
     * The list is created on first access, so addCondition and both passes never see null, even
     * after setConditionList(null).
     */
    public List<Condition> getConditionList() {
        if (conditionList == null) {
            conditionList = new ArrayList<>(16);
        }
        return conditionList;
    }

    public void setConditionList(List<Condition> conditionList) {
        this.conditionList = conditionList;
    }

    public void addCondition(Condition condition) {
        getConditionList().add(condition);
    }

    /**
     * Registers the indicators both sides of every row refer to.
     */
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // Only ids that IDUtils reports as non-empty are registered; a row with one empty side
        // still contributes the other side.
        for (Condition condition : getConditionList()) {
            if (IDUtils.isNotEmptyLong(condition.getLeftVal())) {
                quoteInfo.addDimGroupId(condition.getLeftVal());
            }
            if (IDUtils.isNotEmptyLong(condition.getRightVal())) {
                quoteInfo.addDimGroupId(condition.getRightVal());
            }
        }
    }

    /**
     * Every row needs an indicator on the left and a compare sign; brackets must match.
     */
    public void check(CheckResult checkResult) {
        // Row numbers in the messages start at 1, matching what the user sees.
        int rowIndex = 1;
        int brackets = 0;
        for (Condition condition : getConditionList()) {
            if (IDUtils.isEmptyLong(condition.getLeftVal())) {
                checkResult.addErrorInfo(ResManager.loadResFormat("条件第%1行‘源’未填", "JudgeCondition_1",
                        "epm-eb-common", rowIndex));
            }
            if (StringUtils.isEmpty(condition.getCompareSign())) {
                checkResult.addErrorInfo(ResManager.loadResFormat("条件第%1行‘比较符’未填", "JudgeCondition_2",
                        "epm-eb-common", rowIndex));
            }
            // Only the running total of left minus right brackets is kept; for example, row 1 with
            // two left and row 2 with one right leaves 1, which is reported below.
            brackets += condition.getLeftB() - condition.getRightB();
            rowIndex++;
        }
        if (brackets != 0) {
            checkResult.addErrorInfo(ResManager.loadKDString("条件的左右括号不匹配", "JudgeCondition_3", "epm-eb-common"));
        }
    }
}
