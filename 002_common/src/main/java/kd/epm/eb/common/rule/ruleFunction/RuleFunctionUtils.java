/*
 * Static helpers for rule function expressions. getFunctionShowString turns member conditions into
 * a display string with removed members in a trailing Remove group. getRelationDimNumber reads the
 * dimension out of a relation function's JSON. putInChildFun flattens nested functions into one
 * map keyed by function key. The two year-value helpers turn period members into budget period
 * numbers by applying a year offset and a period suffix.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 规则函数工具
 */
public class RuleFunctionUtils {
    /**
     * Example with conditions A and B kept and C removed, each range mapped to its RangeEnum name
     * n: "A.nA,B.nB,Remove(C.nC)". Each range must be an integer string, or Integer.parseInt
     * throws NumberFormatException.
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        if (CollectionUtils.isEmpty(memberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空", "RuleFunctionEditPlugin_9", "epm-eb-formplugin", new Object[0]));
        }

        // 添加、修改状态的维度成员
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
        if (CollectionUtils.isEmpty(normalMemberConditionList)) {
            // A list made only of removed conditions is rejected with the same error as an empty
            // list.
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空", "RuleFunctionEditPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
        String normalFunctionShowString = normalMemberConditionList.stream().map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName()).collect(Collectors.joining(","));

        // 移除状态的维度成员
        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return normalFunctionShowString;
        }
        return normalFunctionShowString + removeMemberConditionList.stream().map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName()).collect(Collectors.joining(",", ",Remove(", ")"));
    }

    /**
     * 获得基准成员对应的维度
     */
    public static String getRelationDimNumber(String relationStr) {
        // Empty input gives "" rather than null; a parsed function without the dimension key still
        // gives null.
        String dimNumber = "";
        if (StringUtils.isEmpty(relationStr)) {
            return dimNumber;
        }
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllValues();
        dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        return dimNumber;
    }
    /**
     * 把所有嵌套的函数平铺在一级上
     */
    public static void putInChildFun(Map<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
        // Only functions whose settings hold a "childIsFun" key, whatever its value, are descended
        // into, and allValues must be non-null. Up to three nested function JSON strings are read,
        // from the member, member-range and relation-function slots, in that order. Each is stored
        // by its function key, so a later function with the same key replaces an earlier one, and
        // each is then searched depth-first the same way. The function passed in is not itself
        // added to the map.
        Map<String, Object> allValues = ruleFunction.getAllValues();
        if (allValues.containsKey("childIsFun")) {
            String funStr = (String) allValues.get("dimmember");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }

            funStr = (String) allValues.get("dimmemberrange");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }

            funStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
        }
    }

    /**
     * 年度属性值函数，计算影响的bp成员
     */
    public static Set<String> getYearValueBpNumberSet(IModelCacheHelper modelCache, Map<String, Object> allVals, Set<String> memberNums) {
        // Missing members, a null map or either required key gives an empty mutable set rather
        // than null. The offset string must parse as an integer, or each iteration throws
        // NumberFormatException. Members with no offset match are skipped, and equal results merge
        // in the set.
        Set<String> bpSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(memberNums) || allVals == null || !allVals.containsKey(FunctionItemEnum.YEAROFFSET.getKey()) || !allVals.containsKey(FunctionItemEnum.SPECIFIEDPERIOD.getKey())) {
            return bpSet;
        }
        for (String memberNum : memberNums) {
            // 按年度偏移取得偏移后的期间成员
            String yearOffset = (String) allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
            Member memberOffset = modelCache.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, memberNum, Integer.parseInt(yearOffset), 2);
            if (memberOffset == null) {
                continue;
            }
            bpSet.add(getYearValueBpNumber(allVals, memberOffset));
        }

        return bpSet;
    }

    /**
     * 年度属性值函数，计算返回值的bp
     */
    public static String getYearValueBpNumber(Map<String, Object> allVals, Member memberOffset) {
        // Example: with offset member "P1", a Y period returns "P1", while any other period with
        // key K returns "P1.K". The value built on the line below is replaced in the Y branch.
        String specifiedPeriod = (String) allVals.get(FunctionItemEnum.SPECIFIEDPERIOD.getKey());
        PeriodEnum enumByKey = PeriodEnum.getEnumByKey(specifiedPeriod);

        String number = memberOffset.getNumber() + ".";
        if (enumByKey == PeriodEnum.Y) {
            number = memberOffset.getNumber();
        } else {
            number += (enumByKey.getKey());
        }

        return number;
    }
}
