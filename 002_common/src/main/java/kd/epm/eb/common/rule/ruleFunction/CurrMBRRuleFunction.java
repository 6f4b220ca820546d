/*
 * Stands for whichever member of the named dimension the left side of the formula is being
 * computed for. genRefMember marks the reference as a loop over the left side's members.
 * analyzeRealMember returns its input unchanged.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * @CurrMBR(维度): 返回当前成员，即公式左边正在计算的该维度成员
 */
public class CurrMBRRuleFunction extends RuleFunction {

    public CurrMBRRuleFunction(String functionName) {
        super(functionName);
    }

    public CurrMBRRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        // Builds text of the form @name[key](dim), where dim is the dimension number stored under
        // "dimensionlist".
        sb.append('[').append(functionKey).append(']').append('(');
        sb.append((String) allVals.get("dimensionlist"));
        sb.append(')');
        return sb.toString();
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        // 按左边成员逐个循环取值
        functionRefMember.setLoop(true);
        Set<String> memberNumSet = leftMemberScope == null ? null : leftMemberScope.get(dimNumber);
        // With no left scope for the dimension, the reference is flagged as covering all members
        // and carries an empty set alongside that flag.
        if (memberNumSet == null) {
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else {
            // The left set is copied into a new linked set, so later changes to one do not show in
            // the other.
            functionRefMember.setMembers(Sets.newLinkedHashSet(memberNumSet));
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        // 当前成员函数不引用具体成员
        return new ArrayList<>(0);
    }
}
