/*
 * Base for rule functions that replace each argument member with its related members. A subclass
 * only supplies addRelationMembers. genRefMember resolves the argument through
 * SingleMemberFunHelper, then swaps in the union of each member's related members.
 * analyzeRealMember does the same for a given member set, passing it first through a nested
 * function when one is marked. The parse string and member quotes come straight from
 * SingleMemberFunHelper.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 按成员关系取成员的函数（@Parent、@Sibling、@Relative）的基类：参数（维度+成员，或嵌套的成员函数）的每个成员换成它的关系成员。
 * 参数默认是单个成员（解析串、成员、成员引用见 SingleMemberFunHelper）。
 */
public abstract class AbstractRelationRuleFunction extends RuleFunction {

    protected AbstractRelationRuleFunction(String functionName) {
        super(functionName);
    }

    protected AbstractRelationRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    /** 把成员memNum的关系成员（父项、兄弟、下级明细）加入members */
    protected abstract void addRelationMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, String memNum,
                                               Set<String> members);

    /** 参数所指的成员（应用本函数之前） */
    protected FunctionRefMember genBaseRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                                 Map<String, Long> viewMap) {
        // Protected and non-final, so a subclass may change how the argument is resolved before
        // the relation is applied.
        return SingleMemberFunHelper.genBaseRefMember(this, leftMemberScope, modelCache, viewMap);
    }

    @Override
    public String genNewFunParseStr() {
        return SingleMemberFunHelper.genParseStr(this);
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap) {
        String dimNumber = SingleMemberFunHelper.getDimNumber(this);
        FunctionRefMember functionRefMember = genBaseRefMember(leftMemberScope, modelCache, viewMap);
        // The view id is looked up in viewMap by dimension number. A missing entry passes null to
        // the subclass.
        Set<String> members = getRelationMembers(modelCache, viewMap.get(dimNumber), dimNumber, functionRefMember.getMembers());
        // 没找到关系成员的，不会继续传递
        if (CollectionUtils.isEmpty(members)) {
            // The base members are left in place, and an empty filter set is set instead.
            functionRefMember.setFilterMembers(Sets.newHashSet());
        } else {
            functionRefMember.setMembers(members);
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // A "childIsFun" key means dimmember holds a nested function's JSON. That function's
        // result becomes the input here: a nested result of {A} leads to A's related members.
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get("dimmember"));
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }
        return getRelationMembers(modelCache, viewMap.get(dimNumber), dimNumber, memNumber);
    }

    private Set<String> getRelationMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, Set<String> memNumbers) {
        // A linked set keeps first-seen order and drops duplicates. For example, two siblings that
        // share a parent add that parent once.
        Set<String> members = Sets.newLinkedHashSet();
        if (memNumbers == null) {
            return members;
        }
        for (String memNum : memNumbers) {
            addRelationMembers(modelCache, viewId, dimNumber, memNum, members);
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        return SingleMemberFunHelper.genMemberQuote(this, modelId, bizctrlrangeidLong, ruleId);
    }
}
