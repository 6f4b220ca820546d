package kd.epm.eb.business.adjust.budgetform;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskReq;

/**
 * Query contract for assigning templates, organizations and processes.
 * BudgetFormHelper.getBudgetFormService picks the implementation by SchemaTaskEnum code, either
 * schema or task.
 */
public interface BudgetFormService {

    /**
     * 获取表样任务列表
     * @param schemaTaskReq 入参
     * @return List<AssignSchemaTaskDto>
     */
    List<AssignSchemaTaskDto> getAssignSchemaTask(SchemaTaskReq schemaTaskReq);

    /**
     * 获取可分配的组织ID集合
     * @param modelId 模型ID
     * @param scenarioId 场景ID
     * @param dataTypeId 数据类型ID
     * @param versionId 版本ID
     * @param bizModelId 业务模型ID
     * @return 可分配的组织ID集合
     */
    Set<Long> getAssignOrgIds(Long modelId, Long scenarioId, Long dataTypeId, Long versionId, Long bizModelId);

    /**
     * 获取可分配的表样ID集合
     * @param modelId 模型ID
     * @param bizModelId 业务模型ID
     * @return 可分配的表样ID集合
     */
    Set<Long> getAssignTemplateIds(Long modelId, Long bizModelId);

    /**
     * 获取可分配的流程ID集合
     * @param mEventTypeIds 流程维所选节点IDs
     * @param modelId 模型ID
     * @param bizModelId 业务模型ID
     * @return 可分配的流程ID集合
     */
    Set<Long> getAssignProcessIds(Map<String, Long> mEventTypeIds, Long modelId, Long bizModelId);

}
