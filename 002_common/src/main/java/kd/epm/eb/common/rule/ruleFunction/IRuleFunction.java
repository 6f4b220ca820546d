package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * A function (@Attribute, @Ancestor, @Children, @YearValue, ...) used inside a business rule.
 */
public interface IRuleFunction {

    /** Name of the function, one of RuleFunctionEnum's names. */
    String getFunctionName();

    /** Id of the business rule the function belongs to. */
    long getBizRuleId();

    void setBizRuleId(long bizRuleId);

    /** All parameter values of the function, keyed by FunctionItemEnum keys. */
    Map<String, Object> getAllValues();

    /** The member/property references of the function, as member-quote rows of the rule. */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizCtrlRangeId, Long ruleId);
}
