/*
 * Task-based form assignment. It lists a model's tasks as DTOs and finds organizations and
 * templates through task process rows. Each task's organization view, and its business model
 * check, need extra queries per task. The business model narrowing reuses filterTemplateByBizModel
 * from the base class. The single instance is held in a nested holder class and created when
 * getInstance is first called.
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
 * 按任务分配表样：任务 eb_task {number, name, isclosed, tasklist, createdate}，任务列表 eb_tasklist {model, year, datatype, version}，
 * 任务处理 eb_taskprocess {task, org, orgview, template}
 */
public class TaskBudgetFormService extends AbstractBudgetFormService {

    private static class InnerClass {
        private static final TaskBudgetFormService instance = new TaskBudgetFormService();
    }

    public static TaskBudgetFormService getInstance() {
        return InnerClass.instance;
    }

    private TaskBudgetFormService() {
    }

    @Override
    public List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq req) {
        // The model, version, data type and year conditions go through the task's task list. isAll
        // drops all but the model condition. Rows are ordered by task number.
        QFilter filter = new QFilter("tasklist.model", "=", req.getModelId());
        if (!req.isAll()) {
            if (IDUtils.isNotEmptyLong(req.getVersionId())) {
                filter.and("tasklist.version", "=", req.getVersionId());
            }
            if (IDUtils.isNotEmptyLong(req.getDatatypeId())) {
                filter.and("tasklist.datatype", "=", req.getDatatypeId());
            }
            if (req.getPeriodIds() != null && !req.getPeriodIds().isEmpty()) {
                filter.and("tasklist.year", "in", req.getPeriodIds());
            }
        }
        List<AssignSchemaTaskDto> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_task",
                "id, number, name, isclosed, tasklist.name, tasklist.year, tasklist.datatype, tasklist.version, createdate",
                filter.toArray(), "number")) {
            long taskId = row.getLong("id");
            // One extra query per task, to take an organization view from one of its process rows;
            // a task with no process rows gets view 0.
            DynamicObject process = QueryServiceHelper.queryOne("eb_taskprocess", "orgview",
                    new QFilter("task", "=", taskId).toArray());
            AssignSchemaTaskDto dto = new AssignSchemaTaskDto();
            dto.setId(taskId);
            dto.setType(SchemaTaskEnum.TASK.getCode());
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setAssignName(row.getString("tasklist.name"));
            dto.setAssignTime(row.getDate("createdate"));
            dto.setOrgViewId(process == null ? 0L : process.getLong("orgview"));
            // The business model is copied from the request, since task rows carry none.
            dto.setBizModelId(req.getBizModelId());
            dto.setDataTypeId(row.getLong("tasklist.datatype"));
            dto.setVersionId(row.getLong("tasklist.version"));
            dto.setPeriodId(row.getLong("tasklist.year"));
            // 1 进行中，0 已关闭
            dto.setStatus(row.getBoolean("isclosed") ? "0" : "1");
            // When a business model is requested, a task is dropped if none of its process
            // templates belong to that model, which costs one or two more queries per task.
            if (IDUtils.isNotEmptyLong(req.getBizModelId())
                    && getTaskTemplateIds(req.getModelId(), taskId, req.getBizModelId()).isEmpty()) {
                continue;
            }
            result.add(dto);
        }
        return result;
    }

    private Set<Long> getTaskTemplateIds(Long modelId, Long taskId, Long bizModelId) {
        // Templates of every process row of one task, narrowed to the business model.
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "template",
                new QFilter("task", "=", taskId).toArray())) {
            templateIds.add(row.getLong("template"));
        }
        return filterTemplateByBizModel(modelId, templateIds, bizModelId);
    }

    @Override
    public Set<Long> getAssignOrgIds(Long modelId, Long scenarioId, Long dataTypeId, Long versionId, Long bizModelId) {
        Set<Long> orgIds = new HashSet<>(16);
        // Data type and version are matched through the task's task list, and each is applied only
        // when non-empty.
        QFilter filter = new QFilter("task", "=", scenarioId);
        if (IDUtils.isNotEmptyLong(dataTypeId)) {
            filter.and("task.tasklist.datatype", "=", dataTypeId);
        }
        if (IDUtils.isNotEmptyLong(versionId)) {
            filter.and("task.tasklist.version", "=", versionId);
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "org, template", filter.toArray())) {
            // With a business model, each process row's template is checked on its own, one query
            // per row. An organization is kept if any of its rows passes.
            if (IDUtils.isNotEmptyLong(bizModelId) && filterTemplateByBizModel(modelId,
                    new HashSet<>(java.util.Collections.singleton(row.getLong("template"))), bizModelId).isEmpty()) {
                continue;
            }
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    @Override
    public Set<Long> getAssignTemplateIds(Long modelId, Long bizModelId) {
        // Templates of every process row whose task belongs to the model, narrowed to the business
        // model.
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "template",
                new QFilter("task.tasklist.model", "=", modelId).toArray())) {
            templateIds.add(row.getLong("template"));
        }
        return filterTemplateByBizModel(modelId, templateIds, bizModelId);
    }
}
