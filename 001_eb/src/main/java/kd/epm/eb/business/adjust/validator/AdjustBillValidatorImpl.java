/*
 * Runs three checks on an adjustment bill: duplicate dimension combinations within the bill,
 * member rules looked up in the model cache, and clashes with other bills of the same model that
 * are still in flight. Each check returns true at once when its switch or its inputs turn it off.
 * Otherwise it stops at the first problem, records the bill number and message through addError,
 * and returns false. The row check and the in-flight check compare the same string from getDimKey.
 * A caller therefore gets at most one message per check and bill, and can run the checks in any
 * order.
 */
package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillDetail;
import kd.epm.eb.common.adjust.BasicData;
import kd.epm.eb.common.adjust.CustomDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.lang3.StringUtils;

public class AdjustBillValidatorImpl implements IAdjustBillValidator {

    private static final String BILL_ENTITY = "bgm_adjustbill";

    /**
     * Holder idiom: the JVM initialises InnerClass only when getInstance first reads it, so the
     * single instance is created lazily, and class-initialisation rules make that thread-safe.
     */
    private static class InnerClass {
        private static final AdjustBillValidatorImpl instance = new AdjustBillValidatorImpl();
    }

    public static AdjustBillValidatorImpl getInstance() {
        return InnerClass.instance;
    }

    private AdjustBillValidatorImpl() {
    }

    @Override
    public boolean validateRowDimSame(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                      boolean allowSameDims) {
        // A null detail list passes, and an empty one passes through the loop, because there is
        // nothing to compare.
        if (allowSameDims || adjustBill.getDetailList() == null) {
            return true;
        }
        Map<String, Integer> keyRowMap = new HashMap<>(16);
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            String key = getDimKey(detail);
            // putIfAbsent keeps the first row seen for a key and returns it, so the second row
            // with that key finds its match; rows at indexes 0 and 1 are reported as 第1行与第2行
            // because of the +1 below.
            Integer sameRow = keyRowMap.putIfAbsent(key, detail.getRow());
            if (sameRow != null && sameRow != detail.getRow()) {
                addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                        "单据%1第%2行与第%3行的维度组合相同。", "AdjustBillValidator_0", "epm-eb-business",
                        billNo(adjustBill), sameRow + 1, detail.getRow() + 1));
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validateDimRule(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                   String auditTrail) {
        // With no model there is no cache to look members up in, so the audit-trail member is not
        // checked either.
        if (adjustBill.getModel() == null || adjustBill.getDetailList() == null) {
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustBill.getModel().getId());
        // The audit-trail member is checked only when the control parameters supply one; an empty
        // value skips this check.
        if (StringUtils.isNotEmpty(auditTrail)
                && modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrail) == null) {
            addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                    "控制参数中的审计轨迹成员%1不存在。", "AdjustBillValidator_1", "epm-eb-business", auditTrail));
            return false;
        }
        for (AdjustBillDetail detail : adjustBill.getDetailList()) {
            // Built fresh per row and keyed by dimension number, so a custom dimension whose
            // number equals a system dimension's replaces that entry instead of adding a second
            // one.
            Map<String, BasicData> dimMembers = new HashMap<>(16);
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), detail.getEntity());
            dimMembers.put(SysDimensionEnum.Account.getNumber(), detail.getAccount());
            dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), detail.getBudgetPeriod());
            dimMembers.put(SysDimensionEnum.Metric.getNumber(), detail.getMetric());
            if (detail.getCustomDimList() != null) {
                for (CustomDim customDim : detail.getCustomDimList()) {
                    dimMembers.put(customDim.getDimension().getNumber(), customDim.getMember());
                }
            }
            for (Map.Entry<String, BasicData> entry : dimMembers.entrySet()) {
                BasicData data = entry.getValue();
                // Cells left blank are skipped rather than reported, so only members that were
                // filled in must exist.
                if (data == null || StringUtils.isEmpty(data.getNumber())) {
                    continue;
                }
                Member member = modelCache.getMember(entry.getKey(), data.getNumber());
                if (member == null) {
                    addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                            "单据%1第%2行维度%3的成员%4不存在。", "AdjustBillValidator_2", "epm-eb-business",
                            billNo(adjustBill), detail.getRow() + 1, entry.getKey(), data.getNumber()));
                    return false;
                }
                // Only leaf members can take data, so a parent such as an entity with children
                // fails here even though it exists.
                if (!member.isLeaf()) {
                    addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                            "单据%1第%2行维度%3的成员%4不是明细成员。", "AdjustBillValidator_3", "epm-eb-business",
                            billNo(adjustBill), detail.getRow() + 1, entry.getKey(), data.getNumber()));
                    return false;
                }
                // Applies only to the Account dimension, and only when the row carries a non-zero
                // dataset id and the member has a dataset; any of these missing lets the row pass.
                if (SysDimensionEnum.Account.getNumber().equals(entry.getKey()) && detail.getDatasetId() != null
                        && detail.getDatasetId() != 0L && member.getDatasetId() != null
                        && !detail.getDatasetId().equals(member.getDatasetId())) {
                    addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                            "单据%1第%2行科目%3不属于所选数据集。", "AdjustBillValidator_4", "epm-eb-business",
                            billNo(adjustBill), detail.getRow() + 1, data.getNumber()));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean validateOnOrderBill(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos,
                                       Set<Long> selectBillIds, boolean allowOnOrderBill) {
        // Skipped when the parameters allow in-flight duplicates, and also when there is no model
        // to filter on or no rows to compare.
        if (allowOnOrderBill || adjustBill.getModel() == null || adjustBill.getDetailList() == null
                || adjustBill.getDetailList().isEmpty()) {
            return true;
        }
        Set<String> keys = new HashSet<>(16);
        adjustBill.getDetailList().forEach(detail -> keys.add(getDimKey(detail)));

        // Only bills in the submit or auditing state count as in flight; saved bills are not
        // compared.
        List<String> status = new ArrayList<>(2);
        status.add(AdjustBillStateEnum.SUBMIT.getShortNumber());
        status.add(AdjustBillStateEnum.AUDITING.getShortNumber());
        QFilter filter = new QFilter("model", "=", adjustBill.getModel().getId());
        filter.and("billstatus", "in", status);
        // Copies the caller's set, so adding this bill's own id does not change it; bills in
        // selectBillIds are left out of the query, and so is the bill itself, so it never clashes
        // with its own stored copy.
        Set<Long> excludeIds = new HashSet<>(selectBillIds == null ? new HashSet<>(0) : selectBillIds);
        if (adjustBill.getBillId() != null) {
            excludeIds.add(adjustBill.getBillId());
        }
        // The not-in condition is added only when there is something to exclude, so an empty set
        // is never passed to the filter.
        if (!excludeIds.isEmpty()) {
            filter.and("id", "not in", excludeIds);
        }
        // The first load fetches only ids through the filter; the second loads the full bills by
        // primary key, so the detail entries are available for the conversion below.
        DynamicObject[] onOrderIds = BusinessDataServiceHelper.load(BILL_ENTITY, "id", filter.toArray());
        Object[] onOrderPks = Arrays.stream(onOrderIds).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] onOrderBills = BusinessDataServiceHelper.load(onOrderPks,
                EntityMetadataCache.getDataEntityType(BILL_ENTITY));
        for (DynamicObject onOrderBill : onOrderBills) {
            // Uses the current bill's isActual flag, so the other bill's rows are read the same
            // way as this bill's.
            AdjustBill other = AdjustBillConvertor.dynamic2AdjustBill(onOrderBill, adjustBill.isActual());
            // Any row of any in-flight bill matching any key of this bill fails the check, and the
            // message names that other bill.
            for (AdjustBillDetail detail : other.getDetailList()) {
                if (keys.contains(getDimKey(detail))) {
                    addError(adjustBill, errorBillNos, errorInfos, ResManager.loadResFormat(
                            "单据%1的维度组合与在途单据%2相同，不能提交。", "AdjustBillValidator_5", "epm-eb-business",
                            billNo(adjustBill), other.getBillNumber()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Joins period, budget period, entity, account and metric with '|', then appends each custom
     * dimension as dimension:member. The custom parts are sorted, so their order on the row does
     * not matter: customs B:2 then A:1 always end the key with |A:1|B:2.
     */
    private String getDimKey(AdjustBillDetail detail) {
        StringBuilder key = new StringBuilder();
        key.append(num(detail.getPeriod())).append('|').append(num(detail.getBudgetPeriod())).append('|')
                .append(num(detail.getEntity())).append('|').append(num(detail.getAccount())).append('|')
                .append(num(detail.getMetric()));
        if (detail.getCustomDimList() != null) {
            detail.getCustomDimList().stream()
                    .map(c -> num(c.getDimension()) + ':' + num(c.getMember()))
                    .sorted().forEach(s -> key.append('|').append(s));
        }
        return key.toString();
    }

    /**
     * Missing members become empty strings, so each part keeps its position in the key, and two
     * rows that both lack a member still match.
     */
    private String num(BasicData data) {
        return data == null || data.getNumber() == null ? "" : data.getNumber();
    }

    private String billNo(AdjustBill adjustBill) {
        return adjustBill.getBillNumber() == null ? "" : adjustBill.getBillNumber();
    }

    /**
     * errorBillNos is a set, so a bill number appears once however many messages are added for it.
     */
    private void addError(AdjustBill adjustBill, Set<String> errorBillNos, List<String> errorInfos, String msg) {
        errorBillNos.add(billNo(adjustBill));
        errorInfos.add(msg);
    }
}
