/*
 * Links budget task processes (rows of eb_taskprocess) to report process instances (rows of
 * eb_reportprocess) through their shared dimension values. getTaskProcessIdSetFromRptProcess loads
 * the given report processes into a combination map. It then walks task list to task to task
 * process and keeps each task process whose model, template, org and year/data type/version string
 * is found in that map. loadReportProcessStatus works the other way: it selects task processes
 * with the caller's filter, then queries report processes over the collected dimension values and
 * copies each report status onto the matching task processes. Both methods are static, share no
 * state and need no call order.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskProcessHelper {

    /**
     * 新任务和报表实例关系
     * key存储 orgId + # + templateId + # + taskId ,也就是 entity、template、task
     * value存储taskprocess表的id
     */
    public static Map<String, Long> getTaskProcessIdSetFromRptProcess(Set<Long> taskListIdSet,
                                                                      Set<Long> reportProcessIdSet, Long modelId) {

        // The map starts empty and is returned as is when either id set is empty, so callers
        // always get a mutable map, never null.
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(taskListIdSet) || CollectionUtils.isEmpty(reportProcessIdSet)) {
            return result;
        }

        // 查找已存在的报表实例
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIdSet);
        // Matching below relies on this map: a key built by
        // ReportProcess.buildReportProcessCombination must equal an entry here for the task
        // process to be kept.
        Map<ReportProcess, ReportProcess> rptProcessMap = ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        // builder condition of tasklist
        QFilter filter2 = new QFilter("id", "in", taskListIdSet);
        DynamicObjectCollection taskListCollection = QueryServiceHelper.query("eb_tasklist",
                "id, datatype,version, year",
                filter2.toArray());
        Map<Long, String> taskListPdvMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskListCollection) {
            long id = dynamicObject.getLong("id");
            long datatype = dynamicObject.getLong("datatype");
            long version = dynamicObject.getLong("version");
            long year = dynamicObject.getLong("year");
            // The task list's year, data type and version ids become one string, e.g. year 11,
            // data type 22, version 33 gives "11#22#33". It is later passed as the pdv argument
            // when building the combination key.
            String pdvStr = getPdvStr(year, datatype, version);
            taskListPdvMap.put(id, pdvStr);
        }

        // builder condition of Task
        QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
        DynamicObjectCollection taskIdList = QueryServiceHelper.query("eb_task", "id,tasklist", filter.toArray());
        // Maps task id to its task list id, so each task process can find its year/data
        // type/version string in two lookups.
        Map<Long, Long> taskListIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskIdList) {
            long id = dynamicObject.getLong("id");
            long tasklist = dynamicObject.getLong("tasklist");
            taskListIdMap.put(id, tasklist);
        }

        // Only task processes of tasks that belong to the given task lists are read.
        QFilter filter1 = new QFilter("task", "in", taskListIdMap.keySet());
        DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess",
                "id, task, org, orgview, template",
                filter1.toArray());

        // 判断报表实例是否存在
        for (DynamicObject dynamicObject : taskProcessList) {
            long id = dynamicObject.getLong("id");

            long task = dynamicObject.getLong("task");
            long org = dynamicObject.getLong("org");
            long template = dynamicObject.getLong("template");

            Long taskListId = taskListIdMap.get(task);
            String pdvStr = taskListPdvMap.get(taskListId);

            ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(modelId, template, org, pdvStr);

            ReportProcess reportProcess = rptProcessMap.get(reportProcessKey);
            if (reportProcess != null) {
                // Key order is org, template, task, e.g. org 5, template 7, task 9 gives "5#7#9".
                // A second task process with the same three ids would overwrite the first.
                result.put(org + "#" + template + "#" + task, id);
            }
        }
        return result;
    }

    /**
     * String concatenation turns a null id into the text "null" instead of throwing.
     */
    private static String getPdvStr(Long year,  Long dataType, Long version) {
        return year + "#" + dataType + "#" + version;
    }

    /**
     *  加载任务处理对应的报表处理状态
     * @param reportProcessStatusMap  任务处理Id、报表状态 集合
     * @return true :参数无效或未查询到任务处理，false：已加载报表状态
     */
    public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder, Map<Long, String> reportProcessStatusMap) {
        // Invalid input returns true, the same value as "no task process found", so the caller
        // cannot tell the two cases apart.
        if(IDUtils.isNull(modelId) || builder == null || reportProcessStatusMap == null) {
            return true;
        }

        // Maps a composite key of model, template, org, year, data type, version and task to the
        // task process id. The report rows later rebuild the same key to find their task
        // processes.
        Map<String, Long> tmpMap = Maps.newLinkedHashMap();
        Set<Long> taskIdSet = Sets.newLinkedHashSet(), orgSet = Sets.newLinkedHashSet(), yearSet = Sets.newLinkedHashSet(), dtSet=Sets.newLinkedHashSet(), versionSet = Sets.newLinkedHashSet(), tempIdSet = Sets.newLinkedHashSet();

        // Year, data type and version are read through the task's task list, not from the task
        // process itself.
        String selectFields = "id,org.id as orgId,task.id as taskId,task.tasklist.year as yearId,task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";
        try(DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper",
                "eb_taskprocess", selectFields, builder.toArray(), null)){
            if (ds != null) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    Long orgId = row.getLong("orgId");
                    Long yearId = row.getLong("yearId");
                    Long dataTypeId = row.getLong("dataTypeId");
                    Long versionId = row.getLong("versionId");
                    Long tempId = row.getLong("template");
                    Long taskId = row.getLong("taskId");

                    taskIdSet.add(taskId);
                    tempIdSet.add(tempId);
                    orgSet.add(orgId);
                    yearSet.add(yearId);
                    versionSet.add(versionId);
                    dtSet.add(dataTypeId);

                    // Because the expression already starts as a String, the '#' chars are
                    // appended as text, not added as numbers. Example: model 1, template 7, org 5,
                    // year 11, data type 22, version 33, task 9 gives "1#7#5#11#22#33#9".
                    String unionKey = modelId + "#"  + tempId + '#' + orgId + '#' + yearId + "#" + dataTypeId + "#" + versionId + "#" + taskId;
                    tmpMap.put(unionKey, id);
                }
            }

        }

        // No org or template was collected, so no task process matched the caller's filter.
        if(orgSet.isEmpty() || tempIdSet.isEmpty()){
            return true;
        }

        QFBuilder _builder = new QFBuilder();
        _builder.add("model", "=", modelId);
        // The report process period is matched against the task lists' year ids.
        _builder.add("period", "in", yearSet);
        _builder.add("version", "in", versionSet);
        _builder.add("datatype", "in", dtSet);

        // The sets are filtered independently, so this can return report processes for value
        // combinations that no single task process has. The key lookup below discards those.
        _builder.and("entity", "in", orgSet);
        _builder.and("template", "in", tempIdSet);

        String reportFields = "status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";
        try (DataSet ds = QueryServiceHelper.queryDataSet("loadReportProcessStatus",
                "eb_reportprocess", reportFields, _builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String status = row.getString("status");
                    Long orgId = row.getLong("entity");
                    Long yearId = row.getLong("period.id");
                    Long dataTypeId = row.getLong("datatype.id");
                    Long versionId = row.getLong("version.id");
                    Long tempId = row.getLong("templateId");

                    // A report process row carries no task, so the key is tried with every
                    // collected task id. The work is report rows times task count.
                    for (Long _taskId : taskIdSet) {
                        String unionKey = modelId + "#" + tempId + '#' + orgId + '#' + yearId + "#" + dataTypeId + "#" + versionId + "#" + _taskId;
                        Long taskProcessId = tmpMap.get(unionKey);
                        if(IDUtils.isNotNull(taskProcessId)) {
                            // If several report rows produce the same key, the last one read sets
                            // the status.
                            reportProcessStatusMap.put(taskProcessId, status);
                        }
                    }
                }
            }
        }

        tmpMap.clear();
        // false means both queries ran, even if no status was put into the map.
        return false;
    }

}
