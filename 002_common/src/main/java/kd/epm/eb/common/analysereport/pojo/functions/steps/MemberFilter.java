/*
 * Holds the member ranges a member-filter step iterates over and an optional condition the members
 * must meet, and validates both. getMemberRanges never returns null, because it creates and keeps
 * an empty list on first use, so check and callers can iterate or add to it directly. selectQuote
 * forwards the quote collector to the condition only. check appends every problem it finds to the
 * shared CheckResult instead of stopping at the first one.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Member filter step: the member ranges the function iterates over, and a condition the members must satisfy.
 */
@JsonTypeName("MemberFilter")
public class MemberFilter extends FunctionStepData {

    private static final long serialVersionUID = 1L;

    private List<MemberRange> memberRanges;
    private JudgeCondition filterCondition;

    /**
     * Lazily creates and stores the list, so a null passed to the setter is replaced on the next
     * call and additions to the returned list persist.
     */
    public List<MemberRange> getMemberRanges() {
        if (memberRanges == null) {
            memberRanges = new ArrayList<>(4);
        }
        return memberRanges;
    }

    public void setMemberRanges(List<MemberRange> memberRanges) {
        this.memberRanges = memberRanges;
    }

    public JudgeCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(JudgeCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    @Override
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.MEMBERFILTER;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // Without a condition there is nothing in this step to report as a quote.
        if (filterCondition != null) {
            filterCondition.selectQuote(quoteInfo);
        }
    }

    @Override
    public void check(CheckResult checkResult) {
        // An empty list gives this one error and the loop below adds no row errors.
        if (getMemberRanges().isEmpty()) {
            checkResult.addErrorInfo(ResManager.loadKDString("成员范围不能为空", "MemberFilter_1", "epm-eb-common"));
        }
        // Row numbers are 1-based for the message, e.g. with three ranges where the second lacks a
        // dimension the error names row 2.
        int rowIndex = 1;
        for (MemberRange memberRange : getMemberRanges()) {
            if (StringUtils.isEmpty(memberRange.getDimNum()) || memberRange.getMemberInfoList().isEmpty()) {
                checkResult.addErrorInfo(ResManager.loadResFormat("成员范围第%1行维度或成员未填", "MemberFilter_2",
                        "epm-eb-common", rowIndex));
            }
            rowIndex++;
        }
        // Condition errors are appended after all range errors, so the message order follows the
        // form.
        if (filterCondition != null) {
            filterCondition.check(checkResult);
        }
    }
}
