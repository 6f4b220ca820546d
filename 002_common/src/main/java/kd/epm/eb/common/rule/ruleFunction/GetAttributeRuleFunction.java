/*
 * Reads a custom property value of a single member of a dimension. The member is either a plain
 * member number in allVals "dimmember" or, when the "childIsFun" key is present, the result of a
 * nested rule function rebuilt from that JSON; the property key is "attribute". Serialization,
 * reference collection and quote generation each delegate to the nested function or handle the
 * plain number. The three handleAttributeValue methods each reuse one of those paths, take the
 * first member it yields, resolve it in the dimension and read the property value through
 * MemberPropCache, returning null when nothing resolves.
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
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 成员属性函数语法
 * GetAttribute(Entity,`P0005`,`住所地五级地区`)
 */
public class GetAttributeRuleFunction extends RuleFunction {


    public GetAttributeRuleFunction(String functionName) {
        super(functionName);
    }


    public GetAttributeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealGetAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealGetAttributeVal(StringBuilder sb) {
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            //注意这个地方要把成员编码用反引号包裹起来。
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                     Map<String, Long> viewMap) {

        // In the plain case, the member number is stored without checking that it exists.
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        if(allVals.containsKey("childIsFun")){
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
        }else{
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        // The attribute is added to the returned object's property set. In the nested case this
        // changes the object the nested function returned.
        String attribute = (String) allVals.get("attribute");
        functionRefMember.getRefPropSet().add(attribute);

        return functionRefMember;
    }


    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {

        // No expansion happens here: the input comes back unchanged unless a nested function
        // rewrites it.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        // A nested function's quotes are returned unchanged.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
        }

        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get("dimmember");
        Member member = dimension.getMember(memNumber);
        // A member number that the dimension cannot resolve yields an empty list rather than a
        // quote without ids.
        if (member == null) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(),member.getId(), MemberQuoteResourceEnum.BizRule,ruleId));

    }


    @Override
    public CustomPropertyValue handleAttributeValueGenRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {

        // The dimension is resolved from this function's "dimensionlist", even when the member set
        // came from a nested function.
        String dimNumber = (String) allVals.get("dimensionlist");
        Dimension dimension = modelCache.getDimension(dimNumber);
        String attribute = (String) allVals.get("attribute");
        FunctionRefMember functionRefMember = this.genRefMember( leftMemberScope, modelCache, viewMap);
        Set<String> memberNumbers = functionRefMember.getMembers();
        if (CollectionUtils.isEmpty(memberNumbers)) {
            return null;
        }
        // Only the first member from the set's iterator is used. In the plain case the set holds
        // exactly one number; with a nested function and several members, which one comes first
        // depends on the set's iteration order.
        String memberNumber = memberNumbers.iterator().next();
        Member member = dimension.getMember(memberNumber);
        if (member == null) {
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }


    @Override
    public CustomPropertyValue handleAttributeValueByAnalyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> refMembers) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        String attribute = (String) allVals.get("attribute");
        Set<String> memberNumbers = this.analyzeRealMember(modelCache, viewMap, dimNumber, refMembers);
        if (CollectionUtils.isEmpty(memberNumbers)) {
            return null;
        }
        String memberNumber = memberNumbers.iterator().next();
        Member member = dimension.getMember(memberNumber);
        if (member == null) {
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }


    @Override
    public CustomPropertyValue handleAttributeValueGenFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dimNumber = (String) allVals.get("dimensionlist");
        Dimension dimension = modelCache.getDimension(dimNumber);
        String attribute = (String) allVals.get("attribute");
        List<MemberQuoteDao> memberQuoteDaos = this.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);

        // Only the first quote and its first member id are used. Missing quotes or ids return
        // null, and so does an id the dimension cannot resolve.
        if (CollectionUtils.isEmpty(memberQuoteDaos) || CollectionUtils.isEmpty(memberQuoteDaos.get(0).getMemberIds())) {
            return null;
        }
        Set<Long> memberIds = memberQuoteDaos.get(0).getMemberIds();
        Long memberId = memberIds.iterator().next();
        Member member = dimension.getMember(memberId);
        if (member == null) {
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }

}
