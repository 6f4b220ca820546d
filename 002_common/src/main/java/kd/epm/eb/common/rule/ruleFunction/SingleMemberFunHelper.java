/*
 * Provides static helpers for rule functions whose argument is one member of one dimension or a
 * nested function. Each helper reads the function's allVals map: the dimension number under the
 * DIMENSIONLIST key, the member number or the nested function's JSON under the DIMEMBER key, and
 * the presence of "childIsFun" to choose between them. In the nested case each helper rebuilds the
 * child function from JSON and hands the work to it. Otherwise the helper resolves the single
 * member through the model cache.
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
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

/**
 * Shared parts of the functions whose argument is one dimension and one member, or a nested member function
 * (@Sibling, @Parent): parse string, base member reference and member quote.
 */
final class SingleMemberFunHelper {

    private SingleMemberFunHelper() {
    }

    static String getDimNumber(RuleFunction function) {
        return (String) function.getAllVals().get(FunctionItemEnum.DIMENSIONLIST.getKey());
    }

    /**
     * Only the key's presence counts, so a "childIsFun" entry holding any value, even false,
     * selects the nested branch.
     */
    private static boolean childIsFun(RuleFunction function) {
        return function.getAllVals().containsKey("childIsFun");
    }

    /** @Name[key](Dim,`member`) or @Name[key](Dim,@Child...) */
    static String genParseStr(RuleFunction function) {
        Map<String, Object> allVals = function.getAllVals();
        StringBuilder sb = new StringBuilder();
        sb.append('@').append(function.getFunctionName());
        sb.append('[').append(function.getFunctionKey()).append(']').append('(');
        sb.append(getDimNumber(function)).append(',');
        if (childIsFun(function)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBER.getKey()));
            sb.append(childFun.genNewFunParseStr());
        } else {
            // The member is wrapped in backticks. For example, name Sibling, key k1, dimension
            // Entity and member A give @Sibling[k1](Entity,`A`). A null member is written as
            // `null`.
            sb.append('`').append(allVals.get(FunctionItemEnum.DIMEMBER.getKey())).append('`');
        }
        sb.append(')');
        return sb.toString();
    }

    /** The members the argument stands for, before the function itself is applied. */
    static FunctionRefMember genBaseRefMember(RuleFunction function, Map<String, Set<String>> leftMemberScope,
                                              IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        Map<String, Object> allVals = function.getAllVals();
        if (childIsFun(function)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBER.getKey()));
            // The child's reference, including its dimension, is returned unchanged.
            return childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        }
        FunctionRefMember functionRefMember = new FunctionRefMember();
        String dimNumber = getDimNumber(function);
        functionRefMember.setDimNumber(dimNumber);
        Set<String> members = new HashSet<>(16);
        String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
        if (memberNumber != null) {
            // viewMap.get gives null for a dimension it does not hold, and that null is passed to
            // the cache. The cache's member number is stored rather than the raw argument.
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
            if (member != null) {
                members.add(member.getNumber());
            }
        }
        // For a missing or unknown member, the reference still carries the dimension, with an
        // empty member set.
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    /** The member given as argument, as a member quote of the rule; a nested function gives its own quotes. */
    static List<MemberQuoteDao> genMemberQuote(RuleFunction function, Long modelId, Long bizCtrlRangeId, Long ruleId) {
        Map<String, Object> allVals = function.getAllVals();
        if (childIsFun(function)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBER.getKey()));
            List<MemberQuoteDao> childQuote = childFun.genFunctionRefQuote(modelId, bizCtrlRangeId, ruleId);
            // A null result from the child is turned into an empty list, so callers can always
            // iterate.
            return childQuote == null ? Lists.newArrayList() : childQuote;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(getDimNumber(function));
        String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
        List<MemberQuoteDao> result = Lists.newArrayList();
        // A missing dimension, a missing member or an unknown member all give an empty list.
        // Otherwise there is one quote holding one member id.
        if (dimension == null || memberNumber == null) {
            return result;
        }
        // Looked up through the dimension without a view, unlike genBaseRefMember, which uses
        // viewMap.
        Member member = dimension.getMember(memberNumber);
        if (member != null) {
            result.add(new MemberQuoteDao(modelId, bizCtrlRangeId, dimension.getId(), member.getId(),
                    MemberQuoteResourceEnum.BizRule, ruleId));
        }
        return result;
    }
}
