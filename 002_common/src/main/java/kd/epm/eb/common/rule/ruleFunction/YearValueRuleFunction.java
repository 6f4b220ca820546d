/*
 * Turns a year-value rule function, held as a key/value map in allVals, into a parse string, into
 * budget-period reference scopes, into the real members a reference resolves to, and into
 * member-quote records. The "account" entry is a JSON FormulaMemberPojo. The "yearoffset" entry
 * decides how many periods around the referenced budget periods must be included. An optional
 * nested relation function, stored as JSON, is rebuilt through RuleFunctionFactory, and each step
 * delegates to that child and merges its result. Parse strings, scopes and quotes therefore nest
 * to any depth.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

public class YearValueRuleFunction extends RuleFunction {
    public YearValueRuleFunction(String functionName) {
        super(functionName);
    }

    public YearValueRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(this.functionName);
        sb.append('[').append(this.functionKey).append(']').append('(');
        dealYearValueVal(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Appends four comma-separated arguments: MBR:[memberKey] of the parsed account, then the
     * quoted year offset, the quoted specified period and the quoted nested function. If allVals
     * has no entry for a value it is written as the text null. With no relation function the last
     * argument is the empty literal ''.
     */
    private void dealYearValueVal(StringBuilder sb) {
        String account = (String) this.allVals.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        sb.append("MBR:[");
        sb.append(accountMemberPojo.getMemberKey());
        sb.append("]");
        sb.append(',');
        sb.append('\'');
        sb.append(this.allVals.get("yearoffset"));
        sb.append('\'');
        sb.append(',');

        sb.append('\'');
        sb.append(this.allVals.get("specifiedperiod"));
        sb.append('\'');
        sb.append(',');

        sb.append('\'');
        // The child's parse string is placed inside the quotes, so a nested function becomes a
        // single quoted argument.
        String funStr = ((String) this.allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }
        sb.append('\'');
    }

    /**
     * Builds the scope of budget periods this function reads. Loop is turned off and skip is
     * turned on, both for this function and for any nested function.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        FunctionRefMember functionRefMember = super.genRefMember(leftMemberScope, modelCache, viewMap);
        functionRefMember.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        functionRefMember.setLoop(false);
        functionRefMember.setSkip(true);
        Set<String> memberNums = leftMemberScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // With no budget-period entry on the left side, every member is referenced and the
        // explicit set stays empty.
        if (memberNums == null) {
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else {
            // The year offset must be present and parse as an integer, or parseInt throws.
            Integer yearoffset = Integer.parseInt(this.allVals.get("yearoffset").toString());
            Integer min;
            Integer max;
            // Sets the offset window in periods, twelve per year, with one extra year of margin.
            // For offset 1 the window is min 0, max 24. For offset -1 it is min -24, max 0.
            if (yearoffset >= 0) {
                min = 0;
                max = 12 * (yearoffset + 1);
            } else  {
                min = 12 * (yearoffset - 1);
                max = 0;
            }
            Set<String> bpSet = calcBp(modelCache, memberNums, min, max);
            // Adds the period numbers that RuleFunctionUtils derives from allVals, so the
            // specified period is covered along with the window.
            Set<String> _bpSet = RuleFunctionUtils.getYearValueBpNumberSet(modelCache, this.allVals, memberNums);
            bpSet.addAll(_bpSet);
            HashSet<String> memSets = new HashSet<>(16);
            // Widens each collected period to the members getParents returns for it, so aggregated
            // periods are part of the scope.
            for (String memBum : bpSet) {
                memSets.addAll(modelCache.getParents(modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memBum), true)
                        .stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
            }
            functionRefMember.setMembers(memSets);
        }
        String funStr = ((String) this.allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FunctionRefMember otherFuncRefMem = childFun.genRefMember(leftMemberScope, modelCache, viewMap);
            // The nested function's scope is forced to no loop and skip as well. If its member set
            // comes back empty it is marked as covering all members.
            otherFuncRefMem.setLoop(false);
            otherFuncRefMem.setSkip(true);
            if(CollectionUtils.isEmpty(otherFuncRefMem.getMembers())){
                otherFuncRefMem.setAllMember(true);
            }
            functionRefMember.setOtherFuncRefMem(otherFuncRefMem);
        }
        return functionRefMember;
    }


    /**
     * When the nested scope covers all members, it is replaced here with every member number of
     * its dimension, in the view that viewMap gives for that dimension.
     */
    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        FunctionRefMember functionRefMember = super.genRefMemberFirst(leftMemberScope, modelCache, viewMap);
        FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
        if (otherFuncRefMem != null && otherFuncRefMem.isAllMember()) {
            String dimNumber = otherFuncRefMem.getDimNumber();
            Long viewId = viewMap.get(dimNumber);
            List<Member> members1 = modelCache.getMembers(viewId, dimNumber);
            Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            otherFuncRefMem.setMembers(collect);
        }
        return functionRefMember;
    }

    /**
     * Returns the input periods plus a filled range. Periods are grouped by level. Within each
     * level the lowest and highest numbers, by string order, bound a getMemberBetween range. The
     * range is then stretched by offsets from those two bounds. An empty input gives an empty set.
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> originBpSet, Integer min, Integer max) {
        Set<String> calcBp = new HashSet<>(originBpSet);
        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);
        for (String bpNumber : originBpSet) {
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel.computeIfAbsent(level, v -> new ArrayList<>(16));
            bpMembers.add(bpNumber);
        }
        Set<String> fillSet = Sets.newHashSet();
        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet()) {
            List<String> leafBpMembers = entry.getValue();
            // The lists cannot be empty, because a level key exists only after a number has been
            // added to it.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();
            fillSet.addAll(modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            // A negative min means backward steps from the lowest number at offsets min to -1; a
            // min of -24 makes 24 lookups. A step with no member adds the lowest number itself
            // again, so nothing is added for it.
            if (min < 0) {
                for (int i = min; i < 0; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(minLeafBpNumber);
                    }
                }
            }
            // A positive max means forward steps from the highest number at offsets 1 to max. A
            // missing member falls back to the highest number.
            if (max > 0) {
                for (int i = 1; i <= max; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), maxLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(maxLeafBpNumber);
                    }
                }
            }
        }
        calcBp.addAll(fillSet);
        return calcBp;
    }

    /**
     * Resolves which member a reference really hits. Outside the budget period, the nested
     * function decides. In the budget period, the year offset decides. Every other case returns
     * memNumber unchanged.
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
        Set<String> memNumber) {
        boolean isBudgetPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber);
        if (!isBudgetPeriod && this.allVals.containsKey("childIsFun")) {
            // 非期间维度，判断是否传入左值嵌套了函数
            String funStr = ((String) this.allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
            // Runs only when allVals has a childIsFun key; the relation function is then expected
            // to be present.
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            Set<String> refMembers = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
            // An empty child result falls back to the incoming numbers.
            if(CollectionUtils.isEmpty(refMembers)){
                return memNumber;
            }
            List<Member> members = modelCache.getMembers(dimNumber, viewMap.get(dimNumber), refMembers);
            // Sorts by number in descending order and keeps only the first, the highest number.
            // The child's returned set is cleared and reused to hold it.
            List<Member> sortMembers = members.stream()
                    .sorted(Comparator.comparing(BaseCache::getNumber).reversed()).collect(Collectors.toList());
            refMembers.clear();
            refMembers.add(sortMembers.get(0).getNumber());
            return refMembers;
        } else if (isBudgetPeriod && CollectionUtils.isNotEmpty(memNumber)){
            // 期间维度，根据偏移和基准期间，判断实际期间
            String yearOffset = (String) this.allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
            // Only one period is used: the first that memNumber's iterator yields.
            String next = memNumber.iterator().next();
            // Moves the period by the year offset with level 2 passed to the cache lookup. The
            // offset here is read as a String under the YEAROFFSET key.
            Member memberOffset =
                    modelCache.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, next,
                            Integer.parseInt(yearOffset), 2);
            // With no period at that offset, the input is returned unchanged.
            if (memberOffset == null) {
                return memNumber;
            }
            Set<String> refMembers = new HashSet<>(16);
            refMembers.add(RuleFunctionUtils.getYearValueBpNumber(this.allVals, memberOffset));
            return refMembers;
        }
        return memNumber;
    }

    /**
     * Records one BizRule quote for each dimension member the account refers to, then appends the
     * quotes of the nested function. The same rule is thereby linked to members at every nesting
     * level.
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        String account = (String) this.allVals.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        List<MemberQuoteDao> memberQuoteDaoList = Lists.newArrayListWithExpectedSize(16);
        IModelCacheHelper modelCache =ModelCacheContext.getOrCreate(modelId);
        // Each referenced dimension number must resolve to a dimension in the model cache, because
        // its id is read here.
        for (DimMemberPojo refDimMember : refDimMembers) {
            Dimension dimension = modelCache.getDimension(refDimMember.getDimNumber());
            memberQuoteDaoList.add(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), refDimMember.getId(), MemberQuoteResourceEnum.BizRule,  ruleId));
        }
        String funStr = ((String) this.allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> relFuncMemQuoDaoList = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
            if(CollectionUtils.isNotEmpty(relFuncMemQuoDaoList)){
                memberQuoteDaoList.addAll(relFuncMemQuoDaoList);
            }
        }
        return memberQuoteDaoList;
    }

}
