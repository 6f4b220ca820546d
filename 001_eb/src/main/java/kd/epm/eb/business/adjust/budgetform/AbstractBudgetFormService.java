/*
 * Shared base for scheme-based and task-based form assignment. Subclasses supply
 * getAssignTemplateIds, and getAssignProcessIds turns that template set into report process ids
 * for one model, narrowed by event-type dimension members. filterTemplateByBizModel is the common
 * step that keeps only templates whose dataset belongs to a business model. It queries the
 * template entity that matches the model kind.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 方案、任务两种表样分配的公共部分：表样所属业务模型、报表进度
 */
public abstract class AbstractBudgetFormService implements BudgetFormService {

    /** 流程维度编码 -> 报表进度字段 */
    protected String getProcessField(String dimNumber) {
        // Year and budget period both map to the process field "period"; any other dimension maps
        // to its own lowercase number, so "Entity" gives "entity".
        String lower = dimNumber.toLowerCase();
        if ("year".equals(lower) || "budgetperiod".equals(lower)) {
            return "period";
        }
        return lower;
    }

    /**
     * 表样实体：预算体系与日常体系不同
     */
    protected String getTemplateEntity(Long modelId) {
        return AdjustHelper.isEb(modelId) ? "eb_templateentity_bg" : "eb_templateentity";
    }

    /**
     * 只保留属于业务模型的表样
     */
    protected Set<Long> filterTemplateByBizModel(Long modelId, Set<Long> templateIds, Long bizModelId) {
        // With no templates or no business model, the same input set is returned without a query.
        if (templateIds.isEmpty() || IDUtils.isEmptyLong(bizModelId)) {
            return templateIds;
        }
        QFilter filter = new QFilter("id", "in", templateIds);
        filter.and("dataset.businessmodel.id", "=", bizModelId);
        Set<Long> result = new HashSet<>(templateIds.size());
        // Templates not found, or whose dataset belongs to another business model, drop out of the
        // result.
        for (DynamicObject row : QueryServiceHelper.query(getTemplateEntity(modelId), "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    @Override
    public Set<Long> getAssignProcessIds(Map<String, Long> mEventTypeIds, Long modelId, Long bizModelId) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> templateIds = getAssignTemplateIds(modelId, bizModelId);
        // With no assigned templates, the result is empty and the process table is not queried.
        if (templateIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("template", "in", templateIds);
        if (mEventTypeIds != null) {
            // Each entry with a dimension and a non-empty member adds an equality condition.
            // Because year and budget period share the period field, passing both places two
            // conditions on it.
            mEventTypeIds.forEach((dim, memberId) -> {
                if (dim != null && IDUtils.isNotEmptyLong(memberId)) {
                    filter.and(getProcessField(dim), "=", memberId);
                }
            });
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
