/*
 * Holds, in final fields, the rule being checked and the dimension numbers to inspect, and is
 * passed to checkRuleEnlarge on each formula node.
 */
package kd.epm.eb.olap.impl.execute;

import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则扩大检查（右侧取数超出公式范围的维度）的上下文
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;

    /** 需要检查的维度（公式左右两侧都涉及的维度） */
    private final Set<String> dimNumbers;

    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }
}
