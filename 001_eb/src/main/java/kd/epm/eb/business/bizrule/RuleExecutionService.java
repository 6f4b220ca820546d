/*
 * Runs business rules in rounds after cells change. Each round merges the current cells into a
 * per-dimension member scope and picks the active rules of the dataset whose right side overlaps
 * it. It computes each such rule alone over a range built from its left side and the scope, and
 * feeds the returned changed cells into the next round. It stops when no rule is affected, no
 * cells come back, or MAX_DEPTH rounds have run. It returns the cells of all rounds, so a cell
 * computed twice appears twice.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * 规则链：数据修改后，依次执行右边引用了被修改单元格的规则，规则算出的单元格再触发下一轮，直到没有新的变化
 */
public class RuleExecutionService {

    private static final Log log = LogFactory.getLog(RuleExecutionService.class);

    /** 规则链最大轮数，防止规则之间循环引用 */
    private static final int MAX_DEPTH = 20;

    private static class InnerClass {
        private static final RuleExecutionService instance = new RuleExecutionService();
    }

    public static RuleExecutionService getInstance() {
        return InnerClass.instance;
    }

    private RuleExecutionService() {
    }

    public List<BGCell> executeRuleChain(String retrySrcTraceId, Long datasetId, Long modelId, List<BGCell> changeCells,
                                         String exeType) {
        // Uses default calculation options.
        return executeRuleChain(retrySrcTraceId, datasetId, modelId, changeCells, exeType, new Options());
    }

    /**
     * 执行规则链
     *
     * @param retrySrcTraceId 重试时原请求的 traceId，可为空
     * @param datasetId       数据集
     * @param modelId         体系
     * @param changeCells     被修改的单元格
     * @param exeType         执行类型 RuleExecuteTypeEnum.getType()
     * @param options         计算选项（沙盘计算时 useAnalysis 为 true）
     * @return 规则链算出的全部单元格
     */
    public List<BGCell> executeRuleChain(String retrySrcTraceId, Long datasetId, Long modelId, List<BGCell> changeCells,
                                         String exeType, Options options) {
        List<BGCell> allCalcCells = new ArrayList<>(16);
        // Empty input or a missing id returns an empty list before any cache is touched.
        if (CollectionUtils.isEmpty(changeCells) || modelId == null || datasetId == null) {
            return allCalcCells;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        if (CollectionUtils.isEmpty(allRules)) {
            return allCalcCells;
        }
        // Null rules are dropped. Only an explicit false status disables a rule, so null counts as
        // enabled, and a rule without a dataset applies to every dataset.
        List<RuleDto> rules = allRules.stream().filter(Objects::nonNull)
                .filter(rule -> !BooleanUtils.isFalse(rule.getStatus()))
                .filter(rule -> rule.getDataSetId() == null || rule.getDataSetId().equals(datasetId))
                .collect(Collectors.toList());
        // The dataset's dimension numbers bound both the scopes and the calculation ranges.
        List<String> dimNumbers = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber)
                .collect(Collectors.toList());
        RuleExecuteTypeEnum typeEnum = RuleExecuteTypeEnum.getByType(exeType);
        Options calcOptions = options == null ? new Options() : options;

        List<BGCell> current = changeCells;
        // Each round's input is only the previous round's output, not the running total.
        for (int depth = 0; depth < MAX_DEPTH && CollectionUtils.isNotEmpty(current); depth++) {
            Map<String, Set<String>> changeScope = toScope(current, dimNumbers);
            List<RuleDto> affected = rules.stream().filter(rule -> isAffected(rule, changeScope, dimNumbers))
                    .collect(Collectors.toList());
            if (affected.isEmpty()) {
                break;
            }
            List<BGCell> next = new ArrayList<>(16);
            for (RuleDto rule : affected) {
                AlgoCalcRequest request = new AlgoCalcRequest();
                request.setModelId(modelId);
                request.setDatasetId(datasetId);
                // One rule per request, so each rule is computed over its own range.
                request.setRules(new ArrayList<>(java.util.Collections.singletonList(rule)));
                request.setMemberInfo(buildMemberInfo(rule, changeScope, dimNumbers));
                request.setOptions(calcOptions);
                CalcBizTemplate template = CalcBizTemplate.newInstance();
                // Changed data is returned so it can drive the next round.
                template.setReturnChangeData(true);
                List<BGCell> calcCells = template.doService(request);
                if (CollectionUtils.isNotEmpty(calcCells)) {
                    next.addAll(calcCells);
                }
            }
            log.info("rule chain modelId:{} datasetId:{} type:{} traceId:{} depth:{} rules:{} changed:{}", modelId,
                    datasetId, typeEnum.getType(), retrySrcTraceId, depth,
                    affected.stream().map(RuleDto::getNumber).collect(Collectors.toList()), next.size());
            allCalcCells.addAll(next);
            // Example: an edit affects rule A, A's cells affect B, and B's cells affect no rule,
            // so the loop ends in round 2 and returns the cells of A and B.
            current = next;
        }
        return allCalcCells;
    }

    private Map<String, Set<String>> toScope(List<BGCell> cells, List<String> dimNumbers) {
        // Keeps per-dimension member sets, not cell combinations, in first-seen order. Example:
        // {Year: FY1, Acct: A} and {Year: FY1, Acct: B} give {Year: [FY1], Acct: [A, B]}. Null
        // members and cells without a member map are skipped.
        Map<String, Set<String>> scope = new HashMap<>(dimNumbers.size());
        for (BGCell cell : cells) {
            Map<String, String> memberMap = cell.getMemberMap();
            if (memberMap == null) {
                continue;
            }
            memberMap.forEach((dim, mem) -> {
                if (mem != null) {
                    scope.computeIfAbsent(dim, k -> new LinkedHashSet<>(8)).add(mem);
                }
            });
        }
        return scope;
    }

    /**
     * 规则右边任一取数项与修改范围相交，则规则受影响
     */
    private boolean isAffected(RuleDto rule, Map<String, Set<String>> changeScope, List<String> dimNumbers) {
        Map<String, Map<String, Set<String>>> rightMembers = rule.getRightMembers();
        if (rightMembers == null || rightMembers.isEmpty()) {
            return false;
        }
        for (Map<String, Set<String>> right : rightMembers.values()) {
            // One overlapping right-side term is enough; the overlap test itself is
            // RuleRelationService's.
            if (RuleRelationService.getInstance().checkRelate(changeScope, right, dimNumbers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算范围：规则左边限定的维度取规则的成员，其余维度取修改的成员
     */
    private Map<String, Set<String>> buildMemberInfo(RuleDto rule, Map<String, Set<String>> changeScope,
                                                     List<String> dimNumbers) {
        Map<String, Set<String>> memberInfo = new HashMap<>(dimNumbers.size());
        Map<String, Set<String>> left = rule.getLeftMembers();
        // Example: left {Acct: [Profit]} and scope {Acct: [A, B], Entity: [E1]} give {Acct:
        // [Profit], Entity: [E1]}. A dimension with neither is omitted, and the sets are copied so
        // the request does not share the rule's or the scope's sets.
        for (String dim : dimNumbers) {
            Set<String> members = left == null ? null : left.get(dim);
            if (members == null || members.isEmpty()) {
                members = changeScope.get(dim);
            }
            if (members != null && !members.isEmpty()) {
                memberInfo.put(dim, new HashSet<>(members));
            }
        }
        return memberInfo;
    }
}
