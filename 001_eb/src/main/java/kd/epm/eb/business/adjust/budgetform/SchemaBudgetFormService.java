/*
 * Scheme-based form assignment. It lists scheme assignments of a model as DTOs, finds the
 * organizations linked to one scheme, and collects the templates of every scheme assigned in a
 * model. The template set passes through filterTemplateByBizModel. The single instance is held in
 * a nested holder class and created when getInstance is first called.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 按编制方案分配表样：方案分配 eb_schemeassign {model, scheme, year, datatype, version, createdate}，
 * 方案 eb_rptscheme {number, name, orgview, bizrange}，方案的表样和组织 eb_templateorg {scheme, template, org}
 */
public class SchemaBudgetFormService extends AbstractBudgetFormService {

    private static class InnerClass {
        private static final SchemaBudgetFormService instance = new SchemaBudgetFormService();
    }

    public static SchemaBudgetFormService getInstance() {
        return InnerClass.instance;
    }

    private SchemaBudgetFormService() {
    }

    @Override
    public List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq req) {
        // The model condition always applies. When isAll is set, the version, data type and period
        // conditions are skipped, but the business model condition on the scheme's range is still
        // applied. Rows come back ordered by scheme number.
        QFilter filter = new QFilter("model", "=", req.getModelId());
        if (!req.isAll()) {
            if (IDUtils.isNotEmptyLong(req.getVersionId())) {
                filter.and("version", "=", req.getVersionId());
            }
            if (IDUtils.isNotEmptyLong(req.getDatatypeId())) {
                filter.and("datatype", "=", req.getDatatypeId());
            }
            if (req.getPeriodIds() != null && !req.getPeriodIds().isEmpty()) {
                filter.and("year", "in", req.getPeriodIds());
            }
        }
        if (IDUtils.isNotEmptyLong(req.getBizModelId())) {
            filter.and("scheme.bizrange", "=", req.getBizModelId());
        }
        List<AssignSchemaTaskDto> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, scheme.number, scheme.name, scheme.orgview, scheme.bizrange, year, datatype, version, createdate",
                filter.toArray(), "scheme.number")) {
            AssignSchemaTaskDto dto = new AssignSchemaTaskDto();
            // The DTO id is the scheme id, not the assignment id, so a scheme assigned for several
            // years or versions appears several times with the same id.
            dto.setId(row.getLong("scheme"));
            dto.setType(SchemaTaskEnum.SCHEMA.getCode());
            dto.setNumber(row.getString("scheme.number"));
            dto.setName(row.getString("scheme.name"));
            // Schemes have no separate assignment name, so the scheme name is used for both.
            dto.setAssignName(row.getString("scheme.name"));
            dto.setAssignTime(row.getDate("createdate"));
            dto.setOrgViewId(row.getLong("scheme.orgview"));
            // The business model comes from the scheme's range rather than from the request.
            dto.setBizModelId(row.getLong("scheme.bizrange"));
            dto.setDataTypeId(row.getLong("datatype"));
            dto.setVersionId(row.getLong("version"));
            dto.setPeriodId(row.getLong("year"));
            // 方案分配没有关闭状态，均为可用
            dto.setStatus("1");
            result.add(dto);
        }
        return result;
    }

    @Override
    public Set<Long> getAssignOrgIds(Long modelId, Long scenarioId, Long dataTypeId, Long versionId, Long bizModelId) {
        // Organizations come from the template-org rows of the given scheme; the set removes an
        // organization linked through several templates.
        Set<Long> orgIds = new HashSet<>(16);
        QFilter filter = new QFilter("scheme", "=", scenarioId);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "org", filter.toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    @Override
    public Set<Long> getAssignTemplateIds(Long modelId, Long bizModelId) {
        // Two steps: first the schemes assigned in the model, then the templates linked to those
        // schemes. No schemes gives an empty set without the second query. The result is then
        // narrowed to the business model.
        Set<Long> schemeIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_schemeassign", "scheme",
                new QFilter("model", "=", modelId).toArray())) {
            schemeIds.add(row.getLong("scheme"));
        }
        Set<Long> templateIds = new HashSet<>(16);
        if (schemeIds.isEmpty()) {
            return templateIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "template",
                new QFilter("scheme", "in", schemeIds).toArray())) {
            templateIds.add(row.getLong("template"));
        }
        return filterTemplateByBizModel(modelId, templateIds, bizModelId);
    }
}
