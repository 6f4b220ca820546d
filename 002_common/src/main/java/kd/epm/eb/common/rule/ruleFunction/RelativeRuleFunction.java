/*
 * Expands members to all the detail members below them. The argument is either a comma-separated
 * list of member numbers in one dimension or, when the "childIsFun" key is present, a nested
 * function stored as JSON under "dimmember". The parse string, base member reference and member
 * quote each branch on that key in the same way, and the nested case hands the work to the rebuilt
 * child function. addRelationMembers supplies the expansion for a single member number.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * @Relative(维度, 成员集合): 返回指定维成员的所有下级明细成员
 */
public class RelativeRuleFunction extends AbstractRelationRuleFunction {

    public RelativeRuleFunction(String functionName) {
        super(functionName);
    }

    public RelativeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        // A missing dimension number is appended as the text "null", because StringBuilder appends
        // a null String that way.
        sb.append((String) allVals.get("dimensionlist"));
        sb.append(',');
        // Only the presence of "childIsFun" is checked, not its value, and the nested function is
        // rebuilt from its JSON on every call.
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get("dimmember"));
            sb.append(childFun.genNewFunParseStr());
        } else {
            // A plain member list is written as the fixed token SimpleMemberSetFun instead of the
            // member numbers. For example, dimension Entity with members A,B and key k1 gives
            // @Relative[k1](Entity,SimpleMemberSetFun).
            sb.append("SimpleMemberSetFun");
        }
        sb.append(')');
        return sb.toString();
    }

    /** 参数是成员集合（逗号分隔的成员编码），或嵌套的成员函数 */
    @Override
    protected FunctionRefMember genBaseRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                                 Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get("dimmember"));
            // The nested function's reference is returned unchanged, including its own dimension,
            // so dimNumber read above does not apply to it.
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        } else {
            // The view id is null when the dimension is not in viewMap, and the lookup below
            // receives it as is.
            Long viewId = viewMap.get(dimNumber);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> members = new HashSet<>(16);
            functionRefMember.setMembers(members);
            String memberNumbers = (String) allVals.get("dimmember");
            if (memberNumbers != null) {
                // Parts of the split are not trimmed, so "A, B" looks up " B". Unknown numbers are
                // dropped, and the cache's own member number is stored rather than the raw text.
                for (String memberNumber : memberNumbers.split(",")) {
                    Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
                    if (member != null) {
                        members.add(member.getNumber());
                    }
                }
            }
        }
        return functionRefMember;
    }

    @Override
    protected void addRelationMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, String memNum,
                                      Set<String> members) {
        // The ALL_DETAIL range asks the cache for every detail member under memNum. A null list
        // adds nothing.
        List<Member> details = modelCache.getMember(dimNumber, viewId, memNum, RangeEnum.ALL_DETAIL.getIndex());
        if (details != null) {
            for (Member detail : details) {
                members.add(detail.getNumber());
            }
        }
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        // A nested function's quotes are returned as they come, null included.
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get("dimmember"));
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        }
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memberNumbers = (String) allVals.get("dimmember");
        List<Long> memberIds = Lists.newArrayList();
        // A missing dimension or member list gives an empty list. Otherwise there is exactly one
        // quote covering every found id. For example, "A,X" with X unknown gives one quote holding
        // only A's id, and a list with no known members still gives one quote with no ids.
        if (dimension == null || memberNumbers == null) {
            return Lists.newArrayList();
        }
        for (String memberNumber : memberNumbers.split(",")) {
            // The lookup goes through the dimension without a view, unlike genBaseRefMember, which
            // uses viewMap.
            Member member = dimension.getMember(memberNumber);
            if (member != null) {
                memberIds.add(member.getId());
            }
        }
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds,
                MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
