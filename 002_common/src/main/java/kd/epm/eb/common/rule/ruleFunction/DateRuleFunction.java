/*
 * Date function whose single parameter is a budget period member number, a nested member function,
 * or a date literal. getParamType checks the DateFunctionParamEnum values in declaration order and
 * takes the first with a non-empty value. Every other method branches on that kind. A nested
 * function is rebuilt from its JSON and handles the work itself. A period yields at most one
 * period member and one quote. A date yields neither.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;

/**
 * @Date(类型, 值): 返回一个标准日期，用于 IF 条件判断。类型三选一：
 * 预算期间（period: 期间成员编码）、当前成员函数（memberfun: 嵌套函数 JSON）、日期（datetime: 日期文本）。
 */
public class DateRuleFunction extends RuleFunction {

    public DateRuleFunction(String functionName) {
        super(functionName);
    }

    public DateRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    /** The parameter kind that is filled, BudgetPeriod when none is. */
    public DateFunctionParamEnum getParamType() {
        // When more than one parameter is filled, the enum's declaration order decides which one
        // is used.
        for (DateFunctionParamEnum type : DateFunctionParamEnum.values()) {
            Object value = allVals == null ? null : allVals.get(type.getMemberKey());
            if (value != null && !value.toString().isEmpty()) {
                return type;
            }
        }
        // When nothing is filled, the function is handled as a period parameter.
        return DateFunctionParamEnum.BudgetPeriod;
    }

    private String getParamValue(DateFunctionParamEnum type) {
        Object value = allVals.get(type.getMemberKey());
        return value == null ? "" : value.toString();
    }

    @Override
    public String genNewFunParseStr() {
        DateFunctionParamEnum type = getParamType();
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        sb.append(type.getKey()).append(',');
        String value = getParamValue(type);
        // Each kind is written differently in the parse text. A nested function expands to its own
        // parse string, a date goes in single quotes, and a period number goes in backquotes after
        // the type key and a comma.
        switch (type) {
            case CurrMember:
                sb.append(RuleFunctionFactory.fromJsonString(value).genNewFunParseStr());
                break;
            case Date:
                sb.append('\'').append(value).append('\'');
                break;
            default:
                sb.append('`').append(value).append('`');
                break;
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap) {
        DateFunctionParamEnum type = getParamType();
        if (type == DateFunctionParamEnum.CurrMember) {
            // The nested function's reference is returned as it is, so its own settings apply
            // instead of the skip flag set below.
            return RuleFunctionFactory.fromJsonString(getParamValue(type)).genRefMember(leftMemberScope, modelCache, viewMap);
        }
        FunctionRefMember functionRefMember = new FunctionRefMember();
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        functionRefMember.setDimNumber(dimNumber);
        // 日期只参与条件判断，不影响取数范围
        functionRefMember.setSkip(true);
        Set<String> members = Sets.newLinkedHashSet();
        // Only a period is resolved, in the view mapped to the period dimension, and kept only if
        // the member exists there; a date leaves the set empty.
        if (type == DateFunctionParamEnum.BudgetPeriod) {
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), getParamValue(type));
            if (member != null) {
                members.add(member.getNumber());
            }
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber) {
        DateFunctionParamEnum type = getParamType();
        if (type == DateFunctionParamEnum.CurrMember) {
            // A nested function maps the input members; for the other kinds they are returned
            // unchanged.
            return RuleFunctionFactory.fromJsonString(getParamValue(type)).analyzeRealMember(modelCache, viewMap, dimNumber, memNumber);
        }
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        DateFunctionParamEnum type = getParamType();
        if (type == DateFunctionParamEnum.CurrMember) {
            List<MemberQuoteDao> quotes = RuleFunctionFactory.fromJsonString(getParamValue(type))
                    .genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId);
            // A null list from the nested function becomes an empty list.
            return quotes == null ? Lists.newArrayList() : quotes;
        }
        List<MemberQuoteDao> result = Lists.newArrayList();
        if (type != DateFunctionParamEnum.BudgetPeriod) {
            return result;
        }
        // Unlike genRefMember, this takes the model cache from ModelCacheContext and looks up the
        // member on the dimension directly, with no view.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        if (dimension == null) {
            return result;
        }
        Member member = dimension.getMember(getParamValue(type));
        if (member != null) {
            result.add(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(),
                    MemberQuoteResourceEnum.BizRule, ruleId));
        }
        return result;
    }
}
