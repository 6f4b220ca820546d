/*
 * Writes the occupy amounts of an adjustment bill into OLAP as increments. saveOccupyData2Olap
 * keeps the details that the subclass's needOccupy accepts. For each one it takes the adjust data
 * on submit, or the negated submit value on withdrawal, and resolves the detail's dataset. It then
 * builds the full cell member map through buildMemberMap and sums the deltas per dataset and cell.
 * saveDelta then handles one dataset at a time: it reads the current cell values, adds the deltas,
 * saves the cells and runs the adjust rule chain on the saved cells. The audit trail member comes
 * from the control parameter tree chosen by bill type and isExpenseBudget.
 */
package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整占用的公共部分：把需要占用的分录转为单元格，在审计轨迹（控制参数 adjust_small）上按增量写入 OLAP，再执行规则链
 */
public abstract class AbstractAdjustBillService implements IAdjustBillService {

    private static final Log log = LogFactory.getLog(AbstractAdjustBillService.class);

    /**
     * 分录是否参与占用
     */
    protected abstract boolean needOccupy(AdjustBillDetail detail, boolean submit);

    /**
     * 是否为费用预算体系（决定控制参数树）
     */
    protected abstract boolean isExpenseBudget();

    @Override
    public void saveOccupyData2Olap(AdjustBill adjustBill, boolean submit) {
        // A null bill or an empty detail list writes nothing.
        if (adjustBill == null || adjustBill.getDetailList() == null || adjustBill.getDetailList().isEmpty()) {
            return;
        }
        Long modelId = adjustBill.getModel().getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // An empty bill type defaults to "1", the same default buildHead uses, so the audit trail
        // is read from the adjust tree.
        String billType = StringUtils.isEmpty(adjustBill.getBillType()) ? "1" : adjustBill.getBillType();
        String auditTrail = ControlParamsSettingUtil.getAuditTrail(modelId, billType, isExpenseBudget());

        // 数据集 -> 单元格成员 -> 增量
        Map<Long, Map<Map<String, String>, BigDecimal>> deltaMap = new LinkedHashMap<>(4);
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            if (!needOccupy(detail, submit)) {
                continue;
            }
            // 撤销时冲回提交时记下的提交数
            BigDecimal delta = submit ? detail.getAdjustData()
                    : detail.getSubmitValue() == null ? null : detail.getSubmitValue().negate();
            // Null or zero deltas write nothing. Example: submit with adjust data -300 gives -300;
            // withdrawal with submit value -300 gives +300.
            if (delta == null || delta.signum() == 0) {
                continue;
            }
            Long datasetId = getDatasetId(detail, modelCache);
            // Details whose dataset cannot be resolved, from the detail or from the account
            // member, are logged and skipped, while the rest still save.
            if (datasetId == null || datasetId == 0L) {
                log.warn("adjust bill {} row {} has no dataset, skipped", adjustBill.getBillNumber(), detail.getRow());
                continue;
            }
            Map<String, String> memberMap = buildMemberMap(adjustBill, detail, datasetId, auditTrail, modelCache);
            // The member map is compared by content, so rows that land on the same cell are
            // summed. Example: -100 and -50 on one cell become a single -150 write.
            deltaMap.computeIfAbsent(datasetId, k -> new LinkedHashMap<>(16)).merge(memberMap, delta, BigDecimal::add);
        }

        // Datasets are saved in the order they were first seen, each with its own save and rule
        // chain run.
        deltaMap.forEach((datasetId, cellDelta) -> saveDelta(modelId, datasetId, cellDelta, modelCache));
    }

    private void saveDelta(Long modelId, Long datasetId, Map<Map<String, String>, BigDecimal> cellDelta,
                           IModelCacheHelper modelCache) {
        // Keys rebuilt from the queried cells use the same dataset dimension list as
        // buildMemberMap, so containsKey matches cells that are equal member by member.
        List<String> dims = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber)
                .collect(Collectors.toList());
        Map<String, Set<String>> queryDim = new HashMap<>(dims.size());
        // The query asks, for each dimension, for every member used by any cell. It can return
        // cell combinations outside cellDelta, and the containsKey check below filters those out.
        cellDelta.keySet().forEach(m -> m.forEach((k, v) -> queryDim.computeIfAbsent(k, x -> new HashSet<>(4)).add(v)));

        // 取现有值，按增量写回
        Map<Map<String, String>, BigDecimal> current = new HashMap<>(cellDelta.size());
        for (BGCell cell : OlapManager.getInstance().queryList(new QueryRequest(modelId, datasetId, queryDim))) {
            Map<String, String> key = new LinkedHashMap<>(dims.size());
            dims.forEach(d -> key.put(d, cell.getMemberMap().get(d)));
            if (cellDelta.containsKey(key) && cell.getValue() != null) {
                current.put(key, new BigDecimal(cell.getValue().toString()));
            }
        }
        List<BGCell> cells = new ArrayList<>(cellDelta.size());
        cellDelta.forEach((memberMap, delta) -> {
            BGCell cell = new BGCell(new LinkedHashMap<>(memberMap));
            // A cell with no stored value starts at zero. Example: current 1000 plus delta -150
            // saves 850.
            cell.setValue(current.getOrDefault(memberMap, BigDecimal.ZERO).add(delta));
            cells.add(cell);
        });
        List<BGCell> saved = SaveBizTemplate.newInstance().doService(new SaveRequest(modelId, datasetId, cells));
        // Only the cells returned by the save are passed to the rule chain, run as the ADJUST
        // type.
        RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, saved,
                RuleExecuteTypeEnum.ADJUST.getType());
        log.info("adjust occupy saved modelId:{} datasetId:{} cells:{}", modelId, datasetId, cells.size());
    }

    private Long getDatasetId(AdjustBillDetail detail, IModelCacheHelper modelCache) {
        // A stored non-zero dataset id wins. Otherwise the account number is looked up in the
        // model cache, and the result is null when there is no account, no account number or no
        // member.
        if (detail.getDatasetId() != null && detail.getDatasetId() != 0L) {
            return detail.getDatasetId();
        }
        if (detail.getAccount() == null || detail.getAccount().getNumber() == null) {
            return null;
        }
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), detail.getAccount().getNumber());
        return account == null ? null : account.getDatasetId();
    }

    /**
     * 单元格成员：单据头与分录上的维度，审计轨迹取控制参数，其余维度取默认成员
     */
    protected Map<String, String> buildMemberMap(AdjustBill bill, AdjustBillDetail detail, Long datasetId,
                                                 String auditTrail, IModelCacheHelper modelCache) {
        // Header and detail members are collected first. The period falls back to the header year
        // when the detail has none, and the audit trail member is used as given. Custom dimensions
        // are added last, so they would override an earlier entry with the same number.
        Map<String, String> given = new HashMap<>(16);
        put(given, SysDimensionEnum.Version.getNumber(), bill.getVersion());
        put(given, SysDimensionEnum.DataType.getNumber(), bill.getDataType());
        put(given, SysDimensionEnum.ChangeType.getNumber(), bill.getChangeType());
        put(given, SysDimensionEnum.Currency.getNumber(), bill.getCurrency());
        put(given, SysDimensionEnum.Period.getNumber(), detail.getPeriod() != null ? detail.getPeriod() : bill.getYear());
        put(given, SysDimensionEnum.BudgetPeriod.getNumber(), detail.getBudgetPeriod());
        put(given, SysDimensionEnum.Entity.getNumber(), detail.getEntity());
        put(given, SysDimensionEnum.Account.getNumber(), detail.getAccount());
        put(given, SysDimensionEnum.Metric.getNumber(), detail.getMetric());
        if (StringUtils.isNotEmpty(auditTrail)) {
            given.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
        }
        if (detail.getCustomDimList() != null) {
            for (CustomDim customDim : detail.getCustomDimList()) {
                if (customDim.getDimension() != null && customDim.getMember() != null) {
                    put(given, customDim.getDimension().getNumber(), customDim.getMember());
                }
            }
        }
        // The result has exactly the dataset's dimensions, in cache order. Dimensions with no
        // member get the dimension's none number, and members of dimensions outside the dataset
        // are dropped. Example: a dataset without Metric ignores the detail's metric.
        Map<String, String> memberMap = new LinkedHashMap<>(16);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            String member = given.get(dimension.getNumber());
            memberMap.put(dimension.getNumber(), StringUtils.isEmpty(member) ? dimension.getNoneNumber() : member);
        }
        return memberMap;
    }

    private void put(Map<String, String> map, String dim, BasicData data) {
        // A missing member, or one without a number, leaves the dimension to fall back to its none
        // member.
        if (data != null && StringUtils.isNotEmpty(data.getNumber())) {
            map.put(dim, data.getNumber());
        }
    }
}
