/*
 * Resolves an attribute-filter rule function. It starts from a set of members of one dimension,
 * taken from a stored member range or from a nested rule function, and keeps those that carry a
 * given value of a custom property. The property value is either looked up by name through
 * MemberPropCache or produced by a second nested function when childIsFunByAttributeVal is set.
 * genRefMember and genRefMemberFirst narrow a FunctionRefMember by writing the intersection into
 * its filter set, while analyzeRealMember narrows a plain set in place. genFunctionRefQuote
 * records quotes for the members, the property and the property value.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AttributeRuleFunction extends RuleFunction {

    public AttributeRuleFunction(String functionName) {
        super(functionName);
    }

    public AttributeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // Produces @name[key](dim,members,`attribute`,value); without nested functions, dimension
        // Entity, attribute Region and value North give
        // @name[key](Entity,RangeMemberSetFun,`Region`,`North`).
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealAttributeVal(StringBuilder sb) {
        String dimNumber = (String)allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            // A stored member range is written as the fixed token RangeMemberSetFun instead of its
            // contents.
            sb.append("RangeMemberSetFun");
        }
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
        sb.append(',');

        String funStr = (String)allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        // Only when childIsFunByAttributeVal is set is the attribute value parsed as a serialized
        // function; otherwise it is quoted as text.
        if (allVals.containsKey("childIsFunByAttributeVal")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            sb.append('`');
            sb.append(allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey()));
            sb.append('`');
        }
    }


    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // The base class builds the starting result, and the attribute filter is then applied in
        // the dimension that result reports.
        FunctionRefMember functionRefMember = super.genRefMemberFirst(leftMemberScope, modelCache, viewMap);
        filterByAttribute(modelCache, functionRefMember.getDimNumber(), functionRefMember, leftMemberScope, viewMap);
        return functionRefMember;
    }

    private void filterByAttribute(
            IModelCacheHelper modelCache, String dimNumber,
            FunctionRefMember functionRefMember,
            Map<String, Set<String>> leftMemberScope,
            Map<String, Long> viewMap) {

        // Without a model object no property cache can be reached, so the result is returned
        // unchanged.
        if (modelCache.getModelobj() == null) {
            return;
        }

        long modelId = modelCache.getModelobj().getId();
        String attribute = (String)allVals.get("attribute");
        String attributeVal = (String)allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());

        // The member set is kept here and set back at the end. The method therefore changes only
        // the filter set and, for a nested value function, the skip flag.
        Set<String> members = functionRefMember.getMembers();

        // An empty member set skips filtering entirely, and the filter set stays as it was.
        if (CollectionUtils.isNotEmpty(members)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);

            CustomPropertyValue propertyValue;
            // With a nested value function the value comes from handleAttributeValueGenRefMember.
            // The function's own genRefMember is run as well, so its skip flag carries over to
            // this result.
            if (allVals.containsKey("childIsFunByAttributeVal")) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
                propertyValue = childFun.handleAttributeValueGenRefMember(
                        leftMemberScope, modelCache, viewMap);
                FunctionRefMember getAttributeFunctionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
                functionRefMember.setSkip(getAttributeFunctionRefMember.isSkip());
            } else {
                propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
            }

            // An unknown property value leaves the filter set untouched rather than emptying it.
            if (propertyValue != null) {
                List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(),
                        propertyValue.getId());
                Set<String> propMemNumbers = propMembers.stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                // The property members are intersected with an existing non-empty filter set, else
                // with the members. For members {A,B,C}, no filter set and property members
                // {B,C,D}, the filter set becomes {B,C}.
                if (CollectionUtils.isNotEmpty(functionRefMember.getFilterMembers())) {
                    propMemNumbers.retainAll(functionRefMember.getFilterMembers());
                }else{
                    propMemNumbers.retainAll(functionRefMember.getMembers());
                }
                functionRefMember.setFilterMembers(propMemNumbers);
            }
        }

        functionRefMember.setMembers(members);

    }

    /**
     * Set-based variant used by analyzeRealMember: it intersects refMembers in place with the
     * members carrying the property value and returns that same set. currMembers is handed only to
     * a nested value function.
     */
    private Set<String> filterByAttribute(IModelCacheHelper modelCache, String dimNumber, Set<String> refMembers, Map<String, Long> viewMap, Set<String> currMembers) {

        if (modelCache.getModelobj() == null) {
            return refMembers;
        }

        String attribute = (String)allVals.get("attribute");
        String attributeVal = (String)allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());

        if (CollectionUtils.isNotEmpty(refMembers)) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Dimension dimension = modelCache.getDimension(dimNumber);

            CustomPropertyValue propertyValue;
            if (allVals.containsKey("childIsFunByAttributeVal")) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
                propertyValue = childFun.handleAttributeValueByAnalyzeRealMember(modelCache, viewMap, dimNumber, currMembers);
            } else {
                propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
            }

            if (propertyValue != null) {
                List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(),
                        propertyValue.getId());
                Set<String> propMemNumbers = propMembers.stream().map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                // The argument set itself is shrunk, so the caller's set changes too.
                refMembers.retainAll(propMemNumbers);
            }
        }

        return refMembers;
    }


    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // Lookups use this function's own dimensionlist even when a nested function supplied the
        // members.
        String dimNumber = (String)allVals.get("dimensionlist");

        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        } else {
            // Without a nested function, the members are expanded from the stored range conditions
            // in this dimension's view.
            Long viewIdLong = viewMap.get(dimNumber);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> memberNumberStringSet = getMemberNumberSet(modelCache, dimNumber, viewIdLong);
            functionRefMember.setMembers(memberNumberStringSet);
        }

        String attribute = (String)allVals.get("attribute");
        // The attribute is recorded in the result's referenced-property set before filtering.
        functionRefMember.getRefPropSet().add(attribute);
        filterByAttribute(modelCache, dimNumber, functionRefMember, leftMemberScope, viewMap);

        return functionRefMember;
    }


    /**
     * 按成员范围条件取成员编码，再去掉标记为排除的成员
     */
    private Set<String> getMemberNumberSet(IModelCacheHelper modelCache, String dimNumber, Long viewIdLong){
        return LambdaUtils.get(() -> {
            // The range is a Base64-serialized list of MemberCondition. Conditions whose
            // removeBoolean is not TRUE, including null, are inclusions; the rest are removals.
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);

            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));

            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Each condition is expanded through modelCache.getMember with its range parsed as an
            // integer, and the expansions are merged. A non-numeric range makes Integer.parseInt
            // throw.
            Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewIdLong, item.getNumber(),
                            Integer.parseInt(item.getRange())).stream()
                            .map(BaseCache::getNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            // With no removal conditions, the union of inclusions is returned as is.
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalMemberNumberStringSet;
            }
            Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewIdLong, item.getNumber(),
                            Integer.parseInt(item.getRange())).stream()
                            .map(BaseCache::getNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream).collect(Collectors.toSet());
            // Example: an inclusion expanding to {A,A1,A2} and a removal expanding to {A1} leave
            // {A,A2}.
            normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
            return normalMemberNumberStringSet;
        });
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        // The members from the range or nested function are merged with the incoming memNumber
        // before the attribute filter. Incoming members that lack the property value are therefore
        // dropped as well.
        Set<String> refMembers = new HashSet<>(16);

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // With a nested function its result set is used directly and then grows by the union
            // below.
            refMembers = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        } else {
            Long viewIdLong = viewMap.get(dimNumber);
            Set<String> memberNumberStringSet = getMemberNumberSet(modelCache, dimNumber, viewIdLong);
            refMembers.addAll(memberNumberStringSet);
        }

        // 当前循环已有和开始的取并集
        refMembers.addAll(memNumber);

        // 对集合做过滤
        return filterByAttribute(modelCache, dimNumber, refMembers, viewMap, memNumber);
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        // Quotes are appended in a fixed order: member quotes, then the property, then the
        // property value. The last two are added only when found.
        List<MemberQuoteDao> memberQuoteList = Lists.newLinkedList();

        String dimNumber = (String)allVals.get("dimensionlist");
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> childQuote = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
            // A nested function may return null, as AncestorRuleFunction does for its own nested
            // case, so null is skipped.
            if (childQuote != null) {
                memberQuoteList.addAll(childQuote);
            }
        }else{
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);

            String dimmemberrangeString = (String)allVals.get("dimmemberrange");
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimmemberrangeString);
            // 成员的引用
            List<Long> memberIds = Lists.newArrayListWithExpectedSize(memberConditionList.size());
            // One quote lists the ids of every condition's base member, removal conditions
            // included, without expanding ranges.
            for (MemberCondition memberCondition: memberConditionList) {
                Member member = dimension.getMember(memberCondition.getNumber());
                memberIds.add(member.getId());
            }
            memberQuoteList.add(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds,
                    MemberQuoteResourceEnum.BizRule, ruleId));
        }

        String attribute = (String)allVals.get("attribute");
        String attributeVal = (String)allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        // Property and property value quotes carry 0 for the range and dimension ids and are typed
        // by MemberTypeEnum instead.
        if (property != null) {
            // 属性的引用
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, property.getId(),
                    MemberTypeEnum.ATTRIBUTE, MemberQuoteResourceEnum.BizRule, ruleId));
        }

        CustomPropertyValue propertyValue;
        // The value is resolved as in filterByAttribute, except that a nested value function uses
        // handleAttributeValueGenFunctionRefQuote.
        if (allVals.containsKey("childIsFunByAttributeVal")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
            propertyValue = childFun.handleAttributeValueGenFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        } else {
            propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
        }
        if (propertyValue != null) {
            // 属性的值的引用
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, propertyValue.getId(),
                    MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleId));
        }

        return memberQuoteList;
    }
}
