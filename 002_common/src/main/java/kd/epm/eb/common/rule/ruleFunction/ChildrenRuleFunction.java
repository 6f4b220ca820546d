/*
 * Expands a set of dimension members into the direct children of each member. The parent set comes
 * from one of two places. If allVals has a "childIsFun" key, "dimmember" holds a nested rule
 * function as JSON, which is rebuilt with RuleFunctionFactory.fromJsonString. Otherwise
 * "dimmember" is a comma-separated list of member numbers. Each operation checks for that key
 * first and then either delegates to the nested function or uses the plain list. The dimension is
 * always taken from "dimensionlist".
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 是否包含Children语法,嵌套了是否包含SimpleMemberSetFun语法
 */
public class ChildrenRuleFunction extends RuleFunction {
	
	public ChildrenRuleFunction(String functionName) {
		super(functionName);
	}
	
	public ChildrenRuleFunction(String functionKey, String functionInfoStr, String functionName) {
		super(functionKey, functionInfoStr, functionName);
	}

	@Override
	public String genNewFunParseStr() {
		StringBuilder sb = new StringBuilder();
		sb.append('@');
		sb.append(functionName);
		sb.append('[').append(functionKey).append(']').append('(');
		dealChildrenVal(sb);
		sb.append(')');
		return sb.toString();
	}
	
	private void dealChildrenVal(StringBuilder sb){
		String dimNumber = (String)allVals.get("dimensionlist");
		sb.append(dimNumber);
		sb.append(',');
		// Only the presence of the key matters; its value is never read. In the plain case the
		// member list itself is not written, only the fixed placeholder text.
		if(allVals.containsKey("childIsFun")){
			String funStr = (String)allVals.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			sb.append(childFun.genNewFunParseStr());
		}else{
			sb.append("SimpleMemberSetFun");			
		}
	}
	
	@Override
	public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                     Map<String, Long> viewMap) {

		// Works in two steps: first collect the parent members, then replace them with their
		// direct children.
		String dimNumber = (String)allVals.get("dimensionlist");

		FunctionRefMember functionRefMember;
		if(allVals.containsKey("childIsFun")){
			String funStr = (String)allVals.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
		}else{
			Long viewId = viewMap.get(dimNumber);
			functionRefMember = new FunctionRefMember();
			functionRefMember.setDimNumber(dimNumber);
			Set<String> members = new HashSet<>(16);
			functionRefMember.setMembers(members);
			String memberNumbers = (String) allVals.get("dimmember");
			// The text is split on commas without trimming, so "A,B" gives "A" and "B". Numbers
			// that the model cache cannot resolve in the dimension's view are dropped.
			String[] split = memberNumbers.split(",");
			for (String memberNumber : split) {
				Member member = modelCache.getMember(dimNumber,viewId,memberNumber);
				if (member != null) {
					members.add(member.getNumber());
				}
			}
		}

		// Child lookups use this function's dimension number and view, even when the parents came
		// from a nested function.
		Set<String> childMembers = functionRefMember.getMembers();
		// The linked set keeps parents in their original order, and a child shared by two parents
		// appears once. The order of children within one parent follows the unordered set
		// collected from the stream.
		Set<String> members = Sets.newLinkedHashSet();
		for (String childMember : childMembers) {
			Long viewId = viewMap.get(dimNumber);
			List<Member> leafMembers = modelCache
					.getMember(dimNumber, viewId, childMember, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
			Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			members.addAll(memNumbers);
		}

		// If no parent has children (for example, all parents are leaves), members keeps the
		// parent set and filterMembers becomes an empty set. Otherwise members is replaced, e.g.
		// parent {A} with children A1 and A2 gives members {A1, A2}.
		if(CollectionUtils.isEmpty(members)){
			functionRefMember.setFilterMembers(Sets.newHashSet());
		}else{
			functionRefMember.setMembers(members);
		}

		return functionRefMember;
	}

	@Override
	public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {

		// If a nested function is present, it narrows the given numbers first. The result is
		// always the direct children only, so leaf-only input returns an empty set, with no
		// fallback to the parents.
		if(allVals.containsKey("childIsFun")){
			String funStr = (String)allVals.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber,memNumber);
		}

		Set<String> members = Sets.newLinkedHashSet();
		for (String childMember : memNumber) {
			Long viewId = viewMap.get(dimNumber);
			List<Member> leafMembers = modelCache
					.getMember(dimNumber, viewId, childMember, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
			Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			members.addAll(memNumbers);
		}
		return members;
	}

	@Override
	public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
		// A nested function's quotes are returned as they are. In the plain case, one quote lists
		// the ids of the parent members, not their children. For example, "A,X" with X unknown
		// quotes only the id of A.
		if(allVals.containsKey("childIsFun")){
			String funStr = (String)allVals.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
		}
		String dimNumber = (String)allVals.get("dimensionlist");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Dimension dimension = modelCache.getDimension(dimNumber);
		String memberNumbers = (String) allVals.get("dimmember");
		String[] split = memberNumbers.split(",");
		List<Long> memberIds = Lists.newArrayListWithExpectedSize(split.length);
		for (String memberNumber : split) {
			Member member = dimension.getMember(memberNumber);
			if (member != null) {
				memberIds.add(member.getId());
			}
		}
		return Lists.newArrayList(new MemberQuoteDao(modelId,bizctrlrangeidLong,dimension.getId(),memberIds, MemberQuoteResourceEnum.BizRule,ruleId));
	}

}
