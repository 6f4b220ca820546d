package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Parent(维度, 成员): 返回指定维成员的父项成员
 */
public class ParentRuleFunction extends RuleFunction {

    public ParentRuleFunction(String functionName) {
        super(functionName);
    }

    public ParentRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        return SingleMemberFunHelper.genParseStr(this);
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap) {
        FunctionRefMember functionRefMember = SingleMemberFunHelper.genBaseRefMember(this, leftMemberScope, modelCache, viewMap);
        String dimNumber = SingleMemberFunHelper.getDimNumber(this);
        Set<String> members = getParents(modelCache, viewMap.get(dimNumber), dimNumber, functionRefMember.getMembers());
        // 没找到父项的，不会继续传递
        if (CollectionUtils.isEmpty(members)) {
            functionRefMember.setFilterMembers(Sets.newHashSet());
        } else {
            functionRefMember.setMembers(members);
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get("dimmember"));
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }
        return getParents(modelCache, viewMap.get(dimNumber), dimNumber, memNumber);
    }

    private Set<String> getParents(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set<String> memNumbers) {
        Set<String> members = Sets.newLinkedHashSet();
        if (memNumbers == null) {
            return members;
        }
        for (String memNum : memNumbers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            if (member == null) {
                continue;
            }
            Member parent = modelCache.getParent(viewId, member);
            if (parent != null) {
                members.add(parent.getNumber());
            }
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        return SingleMemberFunHelper.genMemberQuote(this, modelId, bizctrlrangeidLong, ruleId);
    }
}
