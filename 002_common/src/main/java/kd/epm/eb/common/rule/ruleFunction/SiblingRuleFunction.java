package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Sibling(维度, 成员): 返回指定维成员的所有兄弟成员（不含自己）
 */
public class SiblingRuleFunction extends RuleFunction {

    public SiblingRuleFunction(String functionName) {
        super(functionName);
    }

    public SiblingRuleFunction(String functionKey, String functionInfoStr, String functionName) {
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
        Set<String> members = getSiblings(modelCache, viewMap.get(dimNumber), dimNumber, functionRefMember.getMembers());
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
        return getSiblings(modelCache, viewMap.get(dimNumber), dimNumber, memNumber);
    }

    private Set<String> getSiblings(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set<String> memNumbers) {
        Set<String> members = Sets.newLinkedHashSet();
        if (memNumbers == null) {
            return members;
        }
        for (String memNum : memNumbers) {
            List<Member> siblings = modelCache.getMember(dimNumber, viewId, memNum, RangeEnum.PEERS_EXCLUDE.getIndex());
            if (siblings != null) {
                for (Member sibling : siblings) {
                    members.add(sibling.getNumber());
                }
            }
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        return SingleMemberFunHelper.genMemberQuote(this, modelId, bizctrlrangeidLong, ruleId);
    }
}
