/*
 * List function whose range parameter is either a Base64-serialized list of member conditions or,
 * when "childIsFun" is present, a nested function's JSON. With a nested function, every method
 * delegates to it. Otherwise each condition is expanded through the model cache, removal-flagged
 * conditions are subtracted, and the result feeds the reference and the real-member set. The
 * conditions are deserialized again on every call.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @List(维度, 成员范围): 返回成员集合。成员范围是带范围的成员条件列表，标记为移除的条件从结果中去掉。
 */
public class ListRuleFunction extends RuleFunction {

    public ListRuleFunction(String functionName) {
        super(functionName);
    }

    public ListRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        sb.append((String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey()));
        sb.append(',');
        // A nested function's parse string is embedded. A plain range is written as the fixed
        // token RangeMemberSetFun, so the conditions themselves never appear in the parse text.
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
            sb.append(childFun.genNewFunParseStr());
        } else {
            sb.append("RangeMemberSetFun");
        }
        sb.append(')');
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private List<MemberCondition> getMemberConditions() {
        String range = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        // A missing or empty range means no conditions. The decoded list is cast without element
        // checks, and a null result is also treated as no conditions.
        if (range == null || range.isEmpty()) {
            return Collections.emptyList();
        }
        List<MemberCondition> conditions = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(range);
        return conditions == null ? Collections.emptyList() : conditions;
    }

    /**
     * 按成员范围条件取成员编码，再去掉标记为移除的成员
     */
    private Set<String> getMemberNumberSet(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        Set<String> normal = Sets.newLinkedHashSet();
        Set<String> removed = Sets.newHashSet();
        for (MemberCondition condition : getMemberConditions()) {
            // Each condition's members go into either the kept set or the removed set, and the
            // removal is applied only after all conditions are read. So conditions giving {A, B,
            // C} plus a removal giving {B} yield {A, C} in any order.
            Set<String> target = Boolean.TRUE.equals(condition.getRemoveBoolean()) ? removed : normal;
            // The range text is parsed as an int, so a non-numeric range throws
            // NumberFormatException.
            List<Member> members = modelCache.getMember(dimNumber, viewId, condition.getNumber(),
                    Integer.parseInt(condition.getRange()));
            if (members != null) {
                for (Member member : members) {
                    target.add(member.getNumber());
                }
            }
        }
        // Because normal is a linked set, the remaining members keep the order in which they were
        // first added.
        normal.removeAll(removed);
        return normal;
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
            return childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        }
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        Set<String> members = getMemberNumberSet(modelCache, dimNumber, viewMap.get(dimNumber));
        // When no member remains, both the member set and the filter set are emptied. This differs
        // from the relation functions, which keep their base members.
        if (CollectionUtils.isEmpty(members)) {
            functionRefMember.setMembers(Sets.newHashSet());
            functionRefMember.setFilterMembers(Sets.newHashSet());
        } else {
            functionRefMember.setMembers(members);
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
            return childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }
        // Here the dimNumber argument, not the function's stored dimension, chooses the dimension
        // and view.
        return getMemberNumberSet(modelCache, dimNumber, viewMap.get(dimNumber));
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString((String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        }
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return Lists.newArrayList();
        }
        // Only each condition's own member is quoted, not the members its range expands to.
        // Removal flags are ignored, and numbers not found in the dimension are skipped.
        List<Long> memberIds = Lists.newArrayList();
        for (MemberCondition condition : getMemberConditions()) {
            Member member = dimension.getMember(condition.getNumber());
            if (member != null) {
                memberIds.add(member.getId());
            }
        }
        // All ids go into a single quote row for the dimension. The row is returned even when no
        // id matched.
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds,
                MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
