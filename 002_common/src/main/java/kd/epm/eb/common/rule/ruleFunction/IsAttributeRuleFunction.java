/*
 * Filters a dimension's members by a property value, for example
 * "IsAttribute(Entity,`P0005`,`value`)". It resolves no members itself. genRefMember passes
 * through the caller's left-side scope for the dimension, marked skip and loop, and records the
 * attribute key. analyzeRealMember returns its input unchanged. genFunctionRefQuote quotes the
 * matching property value rather than any member.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

/**
 * IsAttribute语法
 * IsAttribute(Entity,`P0005`,`住所地五级地区`)
 * 解析规则(过滤单维度): 1    引用到属性比较值的所有成员
 * 归属的功能：维度对于属性的过滤
 */
public class IsAttributeRuleFunction extends RuleFunction {

    public IsAttributeRuleFunction(String functionName) {
        super(functionName);
    }

    public IsAttributeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealIsAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }


    private void dealIsAttributeVal(StringBuilder sb) {
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append(dimNumber);
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey()));
        sb.append('`');
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        functionRefMember.setSkip(true);
        functionRefMember.setLoop(true);
        // If the scope has no entry for this dimension, allMember is set and members is an empty
        // set. Otherwise the scope's own set instance is stored, so it is shared with the map.
        Set<String> memberNumSet = leftMemberScope.get(dimNumber);
        if (memberNumSet == null) {
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else {
            functionRefMember.setMembers(memberNumSet);
        }
        String attribute = (String) allVals.get("attribute");
        functionRefMember.getRefPropSet().add(attribute);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        // Returns an empty list when the property value is not found. The quote uses 0 for both
        // the control range and the dimension id, ignores the bizctrlrangeidLong argument, and is
        // typed as an attribute value.
        List<MemberQuoteDao> memberQuoteList = Lists.newLinkedList();
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String attribute = (String) allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
        String attributeVal = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
        if (propertyValue != null) {
            memberQuoteList.add(new MemberQuoteDao(modelId, 0L, 0L, propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleId));
        }
        return memberQuoteList;
    }

}
