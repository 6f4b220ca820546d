/*
 * Decides how a rule runs: on the algorithm engine, as plain OLAP calculation, or as data that is
 * fully or partly locked. check tests the rule's features in a fixed order and returns on the
 * first match. Only when none applies does it ask the data lock checker about the execution range.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.bgmddatalock.v2.DetailCase;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.pkgversioncheck.PkgVersionCheckService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto, Map<String, Set<String>> execRange, IDataLockChecker checker, boolean isSaveUnAggData) {
        Map<String, Map<String, Set<String>>> rightMembers = ruleDto.getRightMembers();
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        List<RuleFunction> functions = ruleDto.getFunctions();
        String formulaString = ruleDto.getFormulaString();
        // With unaggregated data saved, only NOTLEAF rules go to the algorithm engine. Otherwise
        // ALL rules go there and NOTLEAF rules count as fully locked.
        if (isSaveUnAggData) {
            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF){
                return CheckResult.AlgoCalc;
            }
        } else {
            if (ruleDto.getLeafFeature() == LeafFeature.ALL){
                return CheckResult.AlgoCalc;
            }
            if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF){
                return CheckResult.AllDataLock;
            }
        }
        // Offsets, rule functions and the listed function names in the formula each send the rule
        // to the algorithm engine.
        if (MapUtils.isNotEmpty(offsetMap)) {
            return CheckResult.AlgoCalc;
        }
        if (CollectionUtils.isNotEmpty(functions)) {
            return CheckResult.AlgoCalc;
        }
        if (StringUtils.containsAny(formulaString, "Max(", "Min(",
                "Year(","Month(","Date(","PeriodShift(","DateDif(")){
            return CheckResult.AlgoCalc;
        }
        // Upper-casing makes the test case-insensitive, so if, If or IF anywhere in the formula
        // text matches.
        String s = formulaString.toUpperCase();
        if (s.contains("IF")) {
            return CheckResult.AlgoCalc;
        }
        // The cross-model account test runs only when the platform package version check returns
        // false.
        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault("kd.bos.olap.dataSources.MetadataCommandInfo","2.7.2",false)
                && checkRightAccountMemberNotInBizModel(modelCache, ruleDto.getDataSetId(), rightMembers)) {
            return CheckResult.AlgoCalc;
        }
        return checkExecuteRangeLock(execRange, checker);
    }

    /**
     * Returns true as soon as one right-hand account member found in the model cache has a dataset
     * id other than bizModelId. Members absent from the cache, or with no dataset id, are ignored.
     */
    private static boolean checkRightAccountMemberNotInBizModel(IModelCacheHelper modelCache, Long bizModelId, Map<String, Map<String, Set<String>>> rightMembers) {
        //右侧科目维度成员是否全在右侧业务模型中，平台OLAP历史版本不支持MDX跨模型取数，拆分算法引擎。
        for (Map.Entry<String, Map<String, Set<String>>> entry : rightMembers.entrySet()) {
            Map<String, Set<String>> value = entry.getValue();
            Set<String> rightAccountMembers = value.get(SysDimensionEnum.Account.getNumber());
            if (CollectionUtils.isNotEmpty(rightAccountMembers)) {
                for (String rightAccountMember : rightAccountMembers) {
                    Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), rightAccountMember);
                    // 科目成员在主模型中没有，在模板模型中存在，则不支持，使用算法引擎
                    if (member != null && member.getDatasetId() != null && !bizModelId.equals(member.getDatasetId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An empty checker means nothing is locked. Otherwise each version, data type and audit trail
     * combination is tested, and for each one with a lock case, each entity and period pair is
     * tested. Example: one case with entities E1 and E2 on period P1. If E1 is unlocked and E2
     * locked, it returns PartDataLock at once. If E1 is locked and E2 unlocked, the loops finish
     * and the result is also PartDataLock.
     */
    private static CheckResult checkExecuteRangeLock(Map<String, Set<String>> execRange, IDataLockChecker checker) {
        if (checker.isEmpty()) {
            return CheckResult.OlapCalc;
        }
        Set<String> entityNumbers = execRange.get(SysDimensionEnum.Entity.getNumber());
        Set<String> bpNumbers = execRange.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> versionNumbers = execRange.get(SysDimensionEnum.Version.getNumber());
        Set<String> dtNumbers = execRange.get(SysDimensionEnum.DataType.getNumber());
        Set<String> atNumbers = execRange.get(SysDimensionEnum.AuditTrail.getNumber());
        boolean allIn = true;
        boolean partIn = false;
        for (String versionNumber : versionNumbers) {
            for (String dtNumber : dtNumbers) {
                for (String atNumber : atNumbers) {
                    DetailCase detailCase = checker.getCase(versionNumber, dtNumber, atNumber);
                    // A combination without a lock case cannot be locked, so the range can no
                    // longer be fully locked.
                    if (detailCase == null) {
                        allIn = false;
                        continue;
                    }
                    for (String entityNumber : entityNumbers) {
                        for (String periodNumber : bpNumbers) {
                            if (checker.checkLock(detailCase, entityNumber, periodNumber)) {
                                // Once any cell is known to be unlocked, one locked cell settles a
                                // partial lock, so the remaining loops are skipped.
                                if (!allIn) {
                                    return CheckResult.PartDataLock;
                                }
                                partIn = true;
                            } else {
                                allIn = false;
                            }
                        }
                    }
                }
            }
        }
        if (allIn) {
            return CheckResult.AllDataLock;
        }
        if (partIn) {
            return CheckResult.PartDataLock;
        }
        return CheckResult.OlapCalc;
    }
}
