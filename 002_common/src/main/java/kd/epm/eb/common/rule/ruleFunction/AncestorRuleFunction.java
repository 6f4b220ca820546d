/*
 * Resolves an ancestor-at-level rule function. Given a dimension, a base member (or a nested rule
 * function that yields members) and a level number, it returns the ancestor at that position in
 * each member's parent list. The values stored in allVals drive the parse string, the
 * referenced-member result used when rule scopes are built, the member set computed during
 * analysis, and the member quote records. When the childIsFun flag is present, the dimmember value
 * holds a serialized nested function. It is rebuilt through RuleFunctionFactory and evaluated
 * first, so ancestors are taken of its output.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import org.apache.commons.collections4.CollectionUtils;

public class AncestorRuleFunction extends RuleFunction {

    public AncestorRuleFunction(String functionName) {
        super(functionName);
    }

    public AncestorRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // Produces @name[key](dim,arg,level); for example name ANC, key k1, dimension Entity,
        // member E01 and level 2 give @ANC[k1](Entity,`E01`,2).
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealAncestorVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealAncestorVal(StringBuilder sb) {
        String dimNumber = (String)allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        // A nested function is rendered by its own genNewFunParseStr without quotes, while a plain
        // member number is wrapped in backticks.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String)allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
        sb.append(',');

        // With no level stored, the string ends with a bare trailing comma, e.g. (Entity,`E01`,).
        Integer level = (Integer)allVals.get(FunctionItemEnum.LEVEL.getKey());
        if (level != null) {
            sb.append(level);
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope,
                                          IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        String dimNumber = (String)allVals.get("dimensionlist");

        // The starting members come either from the nested function's result or from a one-member
        // set holding dimmember.
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        } else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);

            String memberNumber = (String)allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }

        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();
        int levelNum = (int)allVals.get(FunctionItemEnum.LEVEL.getKey());

        // Each member is looked up in this function's own dimension and view, and its parent list
        // is indexed by level minus one. With level 2 and parents [P1, P2, P3] the result is P2; a
        // member with fewer parents than the level contributes nothing.
        for (String memNum : childMembers) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);

            List<Member> parents = modelCache.getParents(viewId, member, false);
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= levelNum){
                members.add(parents.get(levelNum - 1).getNumber());
            }
        }

        // 没找到祖先的，不会继续传递
        if (CollectionUtils.isEmpty(members)) {
            // In that case the members are left as the starting ones and only an empty filter set
            // is stored; otherwise the ancestors replace the members and the filter set is
            // untouched.
            functionRefMember.setFilterMembers(Sets.newHashSet());
        } else {
            functionRefMember.setMembers(members);
        }

        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // A nested function first maps the incoming members, and ancestors are then taken of its
        // output instead of the raw input.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }

        Set<String> members = Sets.newLinkedHashSet();
        int levelNum = (int)allVals.get(FunctionItemEnum.LEVEL.getKey());

        for (String memNum : memNumber) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);

            List<Member> parents = modelCache.getParents(viewId, member, false);
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= levelNum){
                members.add(parents.get(levelNum - 1).getNumber());
            }
        }

        // The result holds only ancestors, in the order first found. Members sharing an ancestor
        // collapse to one entry, and the set is empty when none qualify.
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        // A nested member argument yields null rather than a list, so callers must check for it,
        // as AttributeRuleFunction does.
        if (allVals.containsKey("childIsFun")) {
            return null;
        }

        String dimNumber = (String)allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String)allVals.get("dimmember");
        Member member = dimension.getMember(memNumber);
        // A member number not found in the dimension gives an empty list; otherwise the list holds
        // one BizRule quote for that member.
        if (member == null) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(),
                MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
