/*
 * Rebuilds and repairs the report-process records of one model from its task, scheme-assignment,
 * dynamic-report and approval-bill tables in the "epm" database. updateSingleModelProcess derives
 * one record per reporting combination (model, template, entity, period, data type, version). It
 * sets draft or submitted status from dynamic reports and approval bills, copies submitted status
 * down to descendant entities, and then inserts or updates t_eb_reportprocess.
 * updateSingleModelReportAttachment links attachments only to report processes that are already
 * stored, so it finds matches only once those records exist. removeRepeatReportProcess deletes
 * surplus rows that share a combination, and getAllBgmModelIdSet returns the IDs of models whose
 * report type column is '7'.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no fields beyond the logger, so instances are interchangeable and each method opens its
 * own queries and batches on the "epm" route.
 */
public class ReportProcessUpgradeService {

    private static final Log log = LogFactory.getLog(ReportProcessUpgradeService.class);

    /**
     * Returns a new instance on every call rather than a shared one; since the class keeps no
     * per-instance state this costs only an allocation.
     */
    public static ReportProcessUpgradeService getInstance() {
        return new ReportProcessUpgradeService();
    }

    /**
     * Private so that callers obtain instances only through getInstance.
     */
    private ReportProcessUpgradeService() {

    }

    /**
     * 更新附件表中的报表流程ID
     */
    public void updateSingleModelReportAttachment(Long modelId) {

        // 查找任务报表附件与动态报表附件信息
        // K：任务处理ID或动态报表ID，V：附件ID
        Map<Long, Set<Long>> taskAttachmentMap = new HashMap<>(16);
        // Works in three passes. It groups the model's attachments by dynamic report ID and by
        // task process ID, then resolves each of those sources to its reporting combination and
        // finds the stored report process with that combination. Finally it batch-writes that
        // report-process ID into each attachment row. Attachments whose source has no stored
        // report process keep their current value. An attachment carrying both IDs can be mapped
        // twice, and the row written last in the batch decides its final value.
        Map<Long, Set<Long>> dynamicReportAttachmentMap = new HashMap<>(16);
        // The stored processes are read through ReportProcessAggService, so only report processes
        // already persisted for this model can be linked here.
        List<ReportProcess> reportProcessList = ReportProcessAggService.getInstance().getReportProcessList(modelId);
        // Keys and values are the same stored objects; the probes below set the combination fields
        // on a ReportProcess and look it up, so matching depends on ReportProcess equality over
        // that combination.
        Map<ReportProcess, ReportProcess> reportProcessMap =
                ReportProcessAggService.getInstance().convertReportProcessListToCombinationMap(reportProcessList);
        SqlBuilder attachmentSqlBuilder = new SqlBuilder();
        attachmentSqlBuilder.append("select frptentityid, ftaskproid, fid from t_eb_reportattachment where fmodelid = ?", modelId);
        try (DataSet attachmentDataSet = DB.queryDataSet("getModelReportProcessAttachment", DBRoute.of("epm"), attachmentSqlBuilder)) {
            // A row with both IDs goes into both maps; a row with neither is placed in no map, so
            // that attachment is never updated.
            while (attachmentDataSet != null && attachmentDataSet.hasNext()) {
                Row next = attachmentDataSet.next();
                Long frptentityid = next.getLong("frptentityid");
                Long ftaskproid = next.getLong("ftaskproid");
                Long fid = next.getLong("fid");
                // Emptiness is judged by IDUtils.isNotEmptyLong; an attachment row fails into a
                // map only when its ID for that source passes this check.
                if (IDUtils.isNotEmptyLong(frptentityid)) {
                    Set<Long> attachmentIds = dynamicReportAttachmentMap.computeIfAbsent(frptentityid, t -> new HashSet<>(16));
                    attachmentIds.add(fid);
                }
                if (IDUtils.isNotEmptyLong(ftaskproid)) {
                    Set<Long> attachmentIds = taskAttachmentMap.computeIfAbsent(ftaskproid, t -> new HashSet<>(16));
                    attachmentIds.add(fid);
                }
            }
        }

        // K：报表流程ID、V：附件ID
        Map<Long, Set<Long>> reportProcessIdAttachmentMap = new HashMap<>(16);

        // 对任务报表的报表流程ID与附件ID进行关联
        SqlBuilder processSqlBuilder = new SqlBuilder();
        // Template and organization come from the task process, while year, version and data type
        // come from the task list joined through the task.
        processSqlBuilder.append("select a.fid as id, a.ftemplateid as templateId, a.forgid as orgId, c.fyearid as yearId, c.fversionid as versionId, c.fdatetypeid as dataTypeId from t_eb_taskprocess a, t_eb_task b, t_eb_tasklist c where a.ftaskid = b.fid and b.ftasklistid = c.fid and b.fmodelid = ?", modelId);
        // The IN filter is added only when some task attachment exists; without it the query
        // returns every task process of the model, but each row is then skipped at the attachment
        // check because the map is empty.
        if (taskAttachmentMap.size() > 0) {
            processSqlBuilder.append(" and ");
            processSqlBuilder.appendIn(" a.fid ", taskAttachmentMap.keySet().toArray(new Long[0]));
        }
        try (DataSet processDataSet = DB.queryDataSet("updateGetTaskProcess",
                DBRoute.of("epm"), processSqlBuilder)) {
            // One probe object is reused for every row instead of allocating a key per row; it
            // must never be stored into a map, because its fields change on the next row.
            ReportProcess reportProcessKey = null;
            while (processDataSet != null && processDataSet.hasNext()) {
                Row next = processDataSet.next();
                Long taskProcessId = next.getLong("id");
                Long templateId = next.getLong("templateId");
                Long orgId = next.getLong("orgId");
                Long yearId = next.getLong("yearId");
                Long versionId = next.getLong("versionId");
                Long dataTypeId = next.getLong("dataTypeId");

                // The first row builds the probe with the model ID and 0L as the second argument.
                // Later rows clear the report key first and then overwrite the combination fields,
                // so no key from the previous row carries into this lookup. The year column fills
                // the period slot.
                if (reportProcessKey == null) {
                    reportProcessKey = new ReportProcess(modelId, 0L, templateId, orgId, yearId, dataTypeId, versionId);
                } else {
                    reportProcessKey.setReportKey(null);
                    reportProcessKey.setTemplateId(templateId);
                    reportProcessKey.setEntityId(orgId);
                    reportProcessKey.setPeriodId(yearId);
                    reportProcessKey.setDataTypeId(dataTypeId);
                    reportProcessKey.setVersionId(versionId);
                }

                // A task process whose combination has no stored report process leaves its
                // attachments unlinked.
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    continue;
                }

                // An empty set here is only reachable when the IN filter was skipped, since
                // otherwise every returned ID came from the attachment map.
                Set<Long> attachmentIds = taskAttachmentMap.get(taskProcessId);
                if (CollectionUtils.isEmpty(attachmentIds)) {
                    continue;
                }
                // Several task processes sharing one combination merge their attachments under the
                // same report-process ID; the set drops repeated attachment IDs.
                Set<Long> attachments =
                        reportProcessIdAttachmentMap.computeIfAbsent(reportProcess.getId(), t -> new HashSet<>(16));
                attachments.addAll(attachmentIds);
            }
        }

        // 对动态报表的报表流程ID与附件ID进行关联
        SqlBuilder dynamicSqlBuilder = new SqlBuilder();
        // Template and organization come from the dynamic report, while year, data type and
        // version come from its scheme assignment; the model filter is applied on the scheme
        // assignment.
        dynamicSqlBuilder.append("select a.fid as id, b.fyearid as yearId, b.fdatatypeid as dataTypeId, b.fversionid as versionId, a.ftemplateid as templateId, a.forg as orgId from t_eb_dynamicreport a, t_eb_schemeassign b where a.fschemeassignid = b.fid ");
        dynamicSqlBuilder.append(" and b.fmodelid = ? ", modelId);
        // Same narrowing as for task processes: without dynamic-report attachments every row of
        // the model is read and then skipped at the attachment check.
        if (dynamicReportAttachmentMap.size() > 0) {
            dynamicSqlBuilder.append(" and ");
            dynamicSqlBuilder.appendIn(" a.fid ", dynamicReportAttachmentMap.keySet().toArray(new Long[0]));
        }
        // A separate probe for this pass. buildReportProcessCombination creates it on the first
        // row, and later rows reset it field by field in the same way as the task pass.
        ReportProcess reportProcessKey = null;
        try (DataSet dynamicDataSet = DB.queryDataSet("updateGetTaskProcess",
                DBRoute.of("epm"), dynamicSqlBuilder)) {
            while (dynamicDataSet != null && dynamicDataSet.hasNext()) {
                Row next = dynamicDataSet.next();
                Long dynamicReportId = next.getLong("id");
                Long templateId = next.getLong("templateId");
                Long orgId = next.getLong("orgId");
                Long yearId = next.getLong("yearId");
                Long versionId = next.getLong("versionId");
                Long dataTypeId = next.getLong("dataTypeId");
                if (reportProcessKey == null) {
                    reportProcessKey = ReportProcess.buildReportProcessCombination(
                            modelId, templateId, orgId, yearId, dataTypeId, versionId);
                } else {
                    reportProcessKey.setReportKey(null);
                    reportProcessKey.setTemplateId(templateId);
                    reportProcessKey.setEntityId(orgId);
                    reportProcessKey.setPeriodId(yearId);
                    reportProcessKey.setDataTypeId(dataTypeId);
                    reportProcessKey.setVersionId(versionId);
                }
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null) {
                    continue;
                }
                Set<Long> attachmentIds = dynamicReportAttachmentMap.get(dynamicReportId);
                if (CollectionUtils.isEmpty(attachmentIds)) {
                    continue;
                }
                Set<Long> attachments =
                        reportProcessIdAttachmentMap.computeIfAbsent(reportProcess.getId(), t -> new HashSet<>(16));
                attachments.addAll(attachmentIds);
            }
        }

        // 更新关联后的附件ID与报表流程
        if (reportProcessIdAttachmentMap.size() > 0) {
            // Flattens the map into one parameter pair per attachment, with the report-process ID
            // first to match the placeholder order. For example, {R1: {A1, A2}} gives [R1, A1] and
            // [R1, A2]. Nothing is written when no attachment matched.
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<Long, Set<Long>> entry : reportProcessIdAttachmentMap.entrySet()) {
                Set<Long> value = entry.getValue();
                for (Long attachmentId : value) {
                    params.add(new Object[]{entry.getKey(), attachmentId});
                }
            }
            DB.executeBatch(DBRoute.of("epm"), "update t_eb_reportattachment set freportprocess = ? where fid = ?", params);
        }
    }

    /**
     * Generates report processes for every task process and every scheme-assignment template
     * organization of the model. It then marks those that have draft dynamic reports and linked
     * bills, collapses them to one per combination, copies submitted status to descendant
     * entities, and writes the result. New combinations are always inserted; existing rows are
     * updated only when isUpdate is true.
     */
    public void updateSingleModelProcess(Long modelId, boolean isUpdate) {
        Map<Long, List<ReportProcess>> taskProcessMap = new HashMap<>(16);
        Map<Long, List<ReportProcess>> schemeProcessMap = new HashMap<>(16);

        // Without an Entity dimension in the model cache, the method returns before any query or
        // write.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        if (dimension == null) {
            return;
        }

        // Maps each generated combination to the organization view IDs of the source rows that
        // produced it, in insertion order. It is read later when status is copied to descendant
        // entities, and an empty view ID can be stored as well.
        Map<ReportProcess, Set<Long>> orgViewIdMap = new LinkedHashMap<>();

        // 查找组织视图ID
        String sql = "select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ?";
        SqlBuilder viewSqlBuilder = new SqlBuilder();
        viewSqlBuilder.append(sql, modelId, dimension.getId());
        // Holds every view defined on this model's Entity dimension; when it is empty, the view
        // filter below lets every row through.
        Set<Long> viewIdSetFromDb = new HashSet<>(16);
        try (DataSet viewDataSet = DB.queryDataSet("queryAllEntityViewIds", DBRoute.of("epm"), viewSqlBuilder)) {
            while (viewDataSet.hasNext()) {
                Row next = viewDataSet.next();
                Long fid = next.getLong("fid");
                viewIdSetFromDb.add(fid);
            }
        }

        // 历史任务处理，按任务处理生成流程信息
        SqlBuilder taskSqlBuilder = new SqlBuilder();
        taskSqlBuilder.append("select a.fid as taskProcessId, a.forgid as orgId, a.forgviewid as orgViewId, a.ftemplateid as templateId, b.fmodelid as modelId, c.fyearid as yearId, c.fdatetypeid as dataTypeId, c.fversionid as versionId from t_eb_taskprocess a, t_eb_task b, t_eb_tasklist c ");
        taskSqlBuilder.append(" where a.ftaskid = b.fid and b.ftasklistid = c.fid and b.fmodelid=?", modelId);
        try (DataSet taskDataSet = DB.queryDataSet("updateReportProcessGetTaskProcess",
                DBRoute.of("epm"), taskSqlBuilder)) {
            while (taskDataSet != null && taskDataSet.hasNext()) {
                Row next = taskDataSet.next();
                Long taskProcessId = next.getLong("taskProcessId");
                Long orgId = next.getLong("orgId");
                Long orgViewId = next.getLong("orgViewId");
                // Drops rows that name a view not defined on this model's Entity dimension, while
                // rows with an empty view ID are kept. For example, with views {11, 12}, a row
                // with view 13 is skipped, while rows with 11 or no view pass.
                if (IDUtils.isNotEmptyLong(orgViewId)
                        && CollectionUtils.isNotEmpty(viewIdSetFromDb)
                        && !viewIdSetFromDb.contains(orgViewId)) {
                    continue;
                }
                Long templateId = next.getLong("templateId");
                Long yearId = next.getLong("yearId");
                Long dataTypeId = next.getLong("dataTypeId");
                Long versionId = next.getLong("versionId");
                // Each task-process row becomes a request for one template and one organization
                // under its own view, year, data type and version; the second argument to
                // createReportProcessList is null.
                List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
                templateEntityDtoList.add(new TemplateEntityDto(templateId, orgId));
                BaseRptProcessRequest baseRptProcessRequest =
                        new BaseRptProcessRequest(modelId, orgViewId, yearId, dataTypeId, versionId, templateEntityDtoList);
                List<ReportProcess> reportProcessList =
                        ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest, null);
                // All processes generated from the same task process ID collect under that ID, so
                // draft and bill data can later be matched through ftaskprocessid.
                List<ReportProcess> reportProcesses =
                        taskProcessMap.computeIfAbsent(taskProcessId, t -> new ArrayList<>(16));
                reportProcesses.addAll(reportProcessList);

                for (ReportProcess reportProcess : reportProcessList) {
                    // When several source rows produce the same combination, their view IDs
                    // accumulate in one set.
                    Set<Long> longs = orgViewIdMap.computeIfAbsent(reportProcess, t -> new HashSet<>(16));
                    longs.add(orgViewId);
                }
            }
        }

        // 历史方案分配处理，按报表方案组织生成流程信息
        SqlBuilder schemeSqlBuilder = new SqlBuilder();
        // Same steps as the task pass, but keyed by scheme assignment ID and passing the template
        // organization's range, with the view taken from the report scheme.
        schemeSqlBuilder.append("select a.fid as schemeassignId, a.fyearid as yearId, a.fversionid as versionId, a.fdatatypeid as dataTypeId, a.fmodelid as modelId, b.forgviewid as orgViewId, c.ftemplateid as templateId, c.forgid as orgId, c.forgrange as orgRange from t_eb_schemeassign a, t_eb_rptscheme b, t_eb_templateorg c where a.fschemeid = b.fid and b.fid = c.fschemeid and a.fmodelid=?", modelId);
        try (DataSet schemeDataSet = DB.queryDataSet("updateReportProcessGetReportProcess", DBRoute.of("epm"), schemeSqlBuilder)) {
            while (schemeDataSet != null && schemeDataSet.hasNext()) {
                Row next = schemeDataSet.next();
                Long schemeassignId = next.getLong("schemeassignId");
                Long orgId = next.getLong("orgId");
                Long orgViewId = next.getLong("orgViewId");
                if (IDUtils.isNotEmptyLong(orgViewId)
                        && CollectionUtils.isNotEmpty(viewIdSetFromDb)
                        && !viewIdSetFromDb.contains(orgViewId)) {
                    continue;
                }
                Long templateId = next.getLong("templateId");
                Long yearId = next.getLong("yearId");
                Long dataTypeId = next.getLong("dataTypeId");
                Long versionId = next.getLong("versionId");
                Integer orgRange = next.getInteger("orgRange");
                List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
                templateEntityDtoList.add(new TemplateEntityDto(templateId, orgId, orgRange));
                BaseRptProcessRequest baseRptProcessRequest =
                        new BaseRptProcessRequest(modelId, orgViewId, yearId, dataTypeId, versionId, templateEntityDtoList);
                List<ReportProcess> reportProcessList =
                        ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest, null);
                List<ReportProcess> reportProcesses =
                        schemeProcessMap.computeIfAbsent(schemeassignId, t -> new ArrayList<>(16));
                reportProcesses.addAll(reportProcessList);

                for (ReportProcess reportProcess : reportProcessList) {
                    Set<Long> longs = orgViewIdMap.computeIfAbsent(reportProcess, t -> new HashSet<>(16));
                    longs.add(orgViewId);
                }
            }
        }

        // These are live key views of the two maps; they are read only to build the dynamic-report
        // filter, before the maps are merged further down.
        Set<Long> taskProcessIdSet = taskProcessMap.keySet();
        Set<Long> schemeAssignIdSet = schemeProcessMap.keySet();

        // 查找审批单信息，按任务处理ID归集
        Map<Long, List<Map<String, Object>>> approveBillMap = new HashMap<>(16);
        // Only bills in status B, C or E are read. The JSON of each bill entry lists task process
        // IDs, and the bill is filed under every one of them, so one bill can appear under many
        // IDs, or several times under one ID when it has several entries.
        SqlBuilder approveSqlBuilder = new SqlBuilder();
        approveSqlBuilder.append("select a.fcreaterid as createrid, a.fbillstatus as billstatus, a.feborgid as orgId, b.ftempid as templateId, a.fcreatedate as createdate,b.ftaskprocessjson as json, a.fid as approveBillId from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fbillstatus in ('B', 'C','E') and a.fmodelid = ?", modelId);
        try (DataSet approveDataSet = DB.queryDataSet("updateReportProcessGetReportProcess",
                DBRoute.of("epm"), approveSqlBuilder)) {
            while (approveDataSet != null && approveDataSet.hasNext()) {
                Row next = approveDataSet.next();
                String json = next.getString("json");
                // An entry without task process JSON cannot be tied to any task process, so it is
                // skipped.
                if (StringUtils.isEmpty(json)) {
                    continue;
                }
                Long approveBillId = next.getLong("approveBillId");
                Set<Long> taskProcessIds = IDUtils.toLongs(ApproveBillUtil.getTaskProcessIdSet(json));
                for (Long taskProcessId : taskProcessIds) {
                    // A separate map per task process ID holds the bill ID, creator, creation
                    // date, status, organization and template.
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("id", approveBillId);
                    map.put("createrid", next.getLong("createrid"));
                    map.put("createdate", next.getDate("createdate"));
                    map.put("billstatus", next.getString("billstatus"));
                    map.put("orgId", next.getLong("orgId"));
                    map.put("templateId", next.getLong("templateId"));
                    List<Map<String, Object>> maps = approveBillMap.computeIfAbsent(taskProcessId, t -> new ArrayList<>(16));
                    maps.add(map);
                }
            }
        }

        // 根据动态报表设置流程状态
        SqlBuilder dynamicSqlBuilder = new SqlBuilder();
        // The 1=1 lets each filter be appended with a leading connector. When both ID sets are
        // empty, nothing is appended and every dynamic report row is returned; those rows find no
        // process list below and are skipped.
        dynamicSqlBuilder.append("select fid, fmodifydate, fmodifier, fcreater, fcreatedate, fschemeassignid, ftaskprocessid, forg, ftemplateid from t_eb_dynamicreport where 1=1 ");
        if (CollectionUtils.isNotEmpty(schemeAssignIdSet)) {
            dynamicSqlBuilder.append(" and ");
            dynamicSqlBuilder.appendIn(" fschemeassignid", schemeAssignIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(taskProcessIdSet)) {
            dynamicSqlBuilder.append(" or ");
            dynamicSqlBuilder.appendIn(" ftaskprocessid ", taskProcessIdSet.toArray());
        }
        try (DataSet dynamicDataSet = DB.queryDataSet("updateReportProcessGetReportProcess", DBRoute.of("epm"), dynamicSqlBuilder)) {
            while (dynamicDataSet != null && dynamicDataSet.hasNext()) {
                Row next = dynamicDataSet.next();
                Long dynamicReportId = next.getLong("fid");
                // fmodifier与fcreater取动态报表主表
                Long fmodifier = next.getLong("fmodifier");
                Date fmodifydate = next.getDate("fmodifydate");

                Long fschemeassignid = next.getLong("fschemeassignid");
                Long ftaskprocessid = next.getLong("ftaskprocessid");
                Long forg = next.getLong("forg");
                Long ftemplateid = next.getLong("ftemplateid");

                Long fcreater = next.getLong("fcreater");
                Date fcreatedate = next.getDate("fcreatedate");
                List<ReportProcess> reportProcesses;

                // Picks the bill for this dynamic report: the first bill whose organization equals
                // the report's organization, or else the earliest-created bill seen. For example,
                // bills [(org 5, 10:00), (org 7, 09:00)] with report org 7 select the second by
                // match. With report org 9, the walk ends with the 09:00 bill as fallback. In this
                // branch the bill list is fetched with the dynamic report ID as key; in the other
                // it uses the task process ID.
                Map<String, Object> approveBillInfoMap = null;
                if (IDUtils.isNotEmptyLong(fschemeassignid)) {
                    List<Map<String, Object>> maps = approveBillMap.get(dynamicReportId);
                    Map<String, Object> parentApproveBillMap = null;
                    if (maps != null) {
                        for (Map<String, Object> map : maps) {
                            Date createdate = (Date)map.get("createdate");
                            if (parentApproveBillMap == null) {
                                parentApproveBillMap = map;
                            } else {
                                // Moves the fallback to a bill created strictly earlier; equal
                                // creation times keep the one seen first.
                                Date parentCreateDate = (Date)parentApproveBillMap.get("createdate");
                                if (parentCreateDate.getTime() > createdate.getTime()) {
                                    parentApproveBillMap = map;
                                }
                            }

                            Long orgId = IDUtils.toLong(map.get("orgId"));
                            if (orgId.equals(forg)) {
                                approveBillInfoMap = map;
                                break;
                            }
                        }
                    }
                    if (approveBillInfoMap == null) {
                        approveBillInfoMap = parentApproveBillMap;
                    }
                    // Reports tied to a scheme assignment take the processes generated from that
                    // assignment.
                    reportProcesses = schemeProcessMap.get(fschemeassignid);
                } else {
                    List<Map<String, Object>> maps = approveBillMap.get(ftaskprocessid);
                    Map<String, Object> parentApproveBillMap = null;
                    if (maps != null) {
                        for (Map<String, Object> map : maps) {
                            Date createdate = (Date)map.get("createdate");
                            if (parentApproveBillMap == null) {
                                parentApproveBillMap = map;
                            } else {
                                Date parentCreateDate = (Date)parentApproveBillMap.get("createdate");
                                if (parentCreateDate.getTime() > createdate.getTime()) {
                                    parentApproveBillMap = map;
                                }
                            }

                            Long orgId = IDUtils.toLong(map.get("orgId"));
                            if (orgId.equals(forg)) {
                                approveBillInfoMap = map;
                                break;
                            }
                        }
                    }
                    if (approveBillInfoMap == null) {
                        approveBillInfoMap = parentApproveBillMap;
                    }
                    // Reports without a scheme assignment take the processes generated from their
                    // task process.
                    reportProcesses = taskProcessMap.get(ftaskprocessid);
                }

                // A dynamic report whose assignment or task produced no process, for instance
                // because its view was filtered out, changes nothing.
                if (reportProcesses == null) {
                    continue;
                }
                // Only processes with the same entity and template as the dynamic report are
                // affected. If no bill was chosen the loop keeps going, so every matching process
                // becomes a draft; with a bill it stops after the first match.
                for (ReportProcess reportProcess : reportProcesses) {
                    Long entityId = reportProcess.getEntityId();
                    Long templateId = reportProcess.getTemplateId();
                    // Processes with an empty entity or template can never match and are passed
                    // over.
                    if (IDUtils.isEmptyLong(entityId)
                            || IDUtils.isEmptyLong(templateId)) {
                        continue;
                    }
                    if (entityId.equals(forg) && templateId.equals(ftemplateid)) {
                        // 存在草稿数据，设置成草稿状态
                        reportProcess.setStatus(BgTaskStateEnum.TEMPSAVE.getNumber());

                        // 修改人与创建人取动态报表数据
                        reportProcess.setModifier(fmodifier);
                        reportProcess.setModifyDate(fmodifydate);
                        reportProcess.setCreateDate(fcreatedate);
                        reportProcess.setCreater(fcreater);

                        // 处理关联草稿对应的审批单
                        if (approveBillInfoMap == null) {
                            // With no bill the process stays a draft with no submit data.
                            continue;
                        }
                        String billstatus = String.valueOf(approveBillInfoMap.get("billstatus"));
                        Long id = IDUtils.toLong(approveBillInfoMap.get("id"));
                        Long createrid = IDUtils.toLong(approveBillInfoMap.get("createrid"));
                        Date createdate = (Date)approveBillInfoMap.get("createdate");
                        Long orgId = IDUtils.toLong(approveBillInfoMap.get("orgId"));

                        // Bill status B gives UNDERWAY and E gives COMPLETED. A C bill leaves the
                        // draft status and records no bill or submit data on the process.
                        BgTaskStateEnum taskStateEnum = null;
                        if (StringUtils.equals("B", billstatus)) {
                            taskStateEnum = BgTaskStateEnum.UNDERWAY;
                        } else if (StringUtils.equals("E", billstatus)) {
                            taskStateEnum = BgTaskStateEnum.COMPLETED;
                        }
                        if (taskStateEnum != null) {
                            // The submitting entity is the bill's organization. When the fallback
                            // bill was chosen, it differs from the process entity, because no bill
                            // organization matched the report organization.
                            reportProcess.setStatus(taskStateEnum.getNumber());
                            reportProcess.setApproveBillId(id);
                            reportProcess.setSubmitEntity(orgId);
                            reportProcess.setSubmitUser(createrid);
                            reportProcess.setSubmitDate(createdate);
                        }
                        break;
                    }
                }
            }
        }

        // k:上报主体组合, v:报表流程
        Map<ReportProcess, ReportProcess> reportProcessMap = new LinkedHashMap<>();
        // Collapses all generated processes to one per combination. The merged source is a
        // HashMap, so the order in which duplicates are compared pairwise is not fixed, and the
        // insertion order of the result decides the order of status copying and writes.
        schemeProcessMap.putAll(taskProcessMap);
        for (Map.Entry<Long, List<ReportProcess>> entry : schemeProcessMap.entrySet()) {
            List<ReportProcess> value = entry.getValue();
            for (ReportProcess reportProcess : value) {
                ReportProcess oldReportProcess = reportProcessMap.get(reportProcess);
                if (oldReportProcess != null) {
                    // 如果关联组织视图，则同一个上报主体对应多个有效显示组织时，取修改日期最晚的那个
                    // 一条是关联视图的自己，一条是草稿
                    String status = reportProcess.getStatus();
                    String oldStatus = oldReportProcess.getStatus();
                    if ((org.apache.commons.lang3.StringUtils.isBlank(status) && org.apache.commons.lang3.StringUtils.isBlank(oldStatus)) // 空白与空白
                            || (org.apache.commons.lang3.StringUtils.isBlank(status) && org.apache.commons.lang3.StringUtils.isNotBlank(oldStatus))) { // 空白与提交状态
                        continue;
                    }
                    if (org.apache.commons.lang3.StringUtils.isBlank(oldStatus)) {
                        // 空白状态覆盖
                        reportProcessMap.put(reportProcess, reportProcess);
                        continue;
                    }
                    if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) // 草稿与草稿
                            && BgTaskStateEnum.TEMPSAVE.getNumber().equals(oldStatus)) {
                        // Both drafts: the later dynamic-report modify date wins, and equal dates
                        // keep the stored one.
                        Date modifyDate = reportProcess.getModifyDate();
                        Date modifyDate1 = oldReportProcess.getModifyDate();
                        if (modifyDate.getTime() > modifyDate1.getTime()) {
                            reportProcessMap.put(reportProcess, reportProcess);
                        }
                    } else if (!BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) // 提交与草稿
                            && Integer.parseInt(status) > Integer.parseInt(oldStatus)) {
                        // Incoming status is submitted and higher than the stored one. It replaces
                        // when both bills belong to their own entity, when both come from another
                        // entity, or when only the incoming bill is its own. It stays out when
                        // only the stored bill is its own.
                        Long submitEntity = reportProcess.getSubmitEntity();
                        Long entityId = reportProcess.getEntityId();
                        Long oldSubmitEntity = oldReportProcess.getSubmitEntity();
                        Long oldEntityId = oldReportProcess.getEntityId();
                        // An own bill means the submitting entity equals the process entity, that
                        // is, the bill was chosen by organization match.
                        boolean isOwnApproveBill = submitEntity.equals(entityId)
                                && oldEntityId.equals(oldSubmitEntity);
                        boolean isParentApproveBill = !submitEntity.equals(entityId)
                                && !oldEntityId.equals(oldSubmitEntity);
                        if (isOwnApproveBill || isParentApproveBill) {
                            reportProcessMap.put(reportProcess, reportProcess);
                        } else if (submitEntity.equals(entityId)) {
                            reportProcessMap.put(reportProcess, reportProcess);
                        }
                    } else if (!BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) // 相同的提交状态
                            && Integer.parseInt(status) == Integer.parseInt(oldStatus)) {
                        // Same status on both sides: the own-or-other check applies as above. For
                        // matching pairs, the later submit date wins, and a missing stored submit
                        // date is always replaced.
                        Long submitEntity = reportProcess.getSubmitEntity();
                        Long entityId = reportProcess.getEntityId();
                        Long oldSubmitEntity = oldReportProcess.getSubmitEntity();
                        Long oldEntityId = oldReportProcess.getEntityId();
                        boolean isOwnApproveBill = submitEntity.equals(entityId)
                                && oldEntityId.equals(oldSubmitEntity);
                        boolean isParentApproveBill = !submitEntity.equals(entityId)
                                && !oldEntityId.equals(oldSubmitEntity);
                        if (isOwnApproveBill || isParentApproveBill) {
                            Date submitDate = reportProcess.getSubmitDate();
                            Date oldSubmitDate = oldReportProcess.getSubmitDate();
                            if (oldSubmitDate == null) {
                                reportProcessMap.put(reportProcess, reportProcess);
                                continue;
                            }
                            if (submitDate.getTime() > oldSubmitDate.getTime()) {
                                reportProcessMap.put(reportProcess, reportProcess);
                            }
                        } else if (submitEntity.equals(entityId)) {
                            reportProcessMap.put(reportProcess, reportProcess);
                        }
                    }
                } else {
                    // The first occurrence of a combination is stored as both key and value.
                    reportProcessMap.put(reportProcess, reportProcess);
                }
            }
        }

        // Reused probe for descendant lookups, following the same reset-then-fill pattern as the
        // probes in the attachment method.
        ReportProcess reportProcessKey = null;
        // Copies each submitted process's status and bill data to the processes of its descendant
        // entities for the same template, period, data type and version. Iteration follows
        // insertion order and updates are made in place, so a descendant already updated here
        // carries its new status when it is visited later.
        for (Map.Entry<ReportProcess, ReportProcess> entry : reportProcessMap.entrySet()) {
            ReportProcess key = entry.getKey();
            ReportProcess value = entry.getValue();
            // 关联展现组织
            Long entityId = value.getEntityId();
            String status = value.getStatus();
            if (org.apache.commons.lang3.StringUtils.isBlank(status)
                    || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)) {
                // 空白和草稿状态，不找上报主体下面的编排组织进行关联
                continue;
            }
            // An entity that is no longer in the model cache has no descendants to resolve and is
            // skipped.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityId);
            if (member == null) {
                continue;
            }
            // Descendants are resolved once per view the process came from: inside that view when
            // the view ID is set, otherwise through the call without a view. Both calls pass the
            // ALL_EXCLUDE range.
            Set<Long> orgViewIdSet = orgViewIdMap.get(key);
            if (CollectionUtils.isNotEmpty(orgViewIdSet)) {
                for (Long orgViewId : orgViewIdSet) {
                    List<Member> children = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                    if (IDUtils.isNotEmptyLong(orgViewId)) {
                        children = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                    }
                    for (Member child : children) {
                        if (reportProcessKey == null) {
                            reportProcessKey = ReportProcess.buildReportProcessCombination(value.getModelId(),
                                    value.getTemplateId(), child.getId(), value.getPeriodId(), value.getDataTypeId(), value.getVersionId());
                        } else {
                            reportProcessKey.setReportKey(null);
                            reportProcessKey.setTemplateId(value.getTemplateId());
                            reportProcessKey.setEntityId(child.getId());
                            reportProcessKey.setPeriodId(value.getPeriodId());
                            reportProcessKey.setDataTypeId(value.getDataTypeId());
                            reportProcessKey.setVersionId(value.getVersionId());
                        }
                        // Only descendants that already have a generated process are updated; no
                        // new process is created here.
                        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                        if (reportProcess == null) {
                            continue;
                        }
                        // A descendant that has its own bill and a modify date keeps its own
                        // status and submit data.
                        if (IDUtils.isNotEmptyLong(reportProcess.getApproveBillId())
                                && reportProcess.getModifyDate() != null) {
                            continue;
                        }
                        // The bill ID is copied together with the submit data, so the descendant
                        // shows the same bill and submitter as the entity that submitted.
                        reportProcess.setSubmitDate(value.getSubmitDate());
                        reportProcess.setSubmitEntity(value.getSubmitEntity());
                        reportProcess.setSubmitUser(value.getSubmitUser());
                        reportProcess.setStatus(value.getStatus());
                        reportProcess.setApproveBillId(value.getApproveBillId());
                    }
                }
            }
        }

        // 比较已存在的流程信息，更新或新增流程
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId);
        // The model's stored processes are reloaded and matched by combination, splitting the
        // result into updates and inserts.
        Map<ReportProcess, ReportProcess> savedReportProcessMap =
                ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);
        List<Object[]> addParams = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);
        for (Map.Entry<ReportProcess, ReportProcess> entry : reportProcessMap.entrySet()) {
            ReportProcess value = entry.getValue();
            ReportProcess reportProcess = savedReportProcessMap.get(entry.getKey());
            if (reportProcess != null) {
                // Parameter order must match the placeholders of the update statement below, with
                // the stored row's ID last so the existing record keeps its identity.
                Object[] updateParam = new Object[8];
                updateParam[0] = value.getStatus();
                updateParam[1] = value.getApproveBillId();
                updateParam[2] = value.getModifier();
                updateParam[3] = value.getModifyDate();
                updateParam[4] = value.getSubmitUser();
                updateParam[5] = value.getSubmitDate();
                updateParam[6] = value.getSubmitEntity();
                updateParam[7] = reportProcess.getId();
                updateParams.add(updateParam);
            } else {
                // New combinations use the process's own insert parameters, paired with the
                // statement from getAddSql.
                Object[] insertParams = value.getAddParams();
                addParams.add(insertParams);
            }
        }
        if (CollectionUtils.isNotEmpty(addParams)) {
            StringBuilder addSql = ReportProcess.getAddSql();
            DB.executeBatch(DBRoute.of("epm"), addSql.toString(), addParams);
        }
        // Updates run only when isUpdate is true, and the statement leaves rows whose fstatus is
        // '9' untouched.
        if (isUpdate && CollectionUtils.isNotEmpty(updateParams)) {
            DB.executeBatch(DBRoute.of("epm"), "update t_eb_reportprocess set fstatus = ?, fapprovebill = ?, fmodifier = ?, fmodifydate = ?, fsubmituser = ?,fsubmitdate = ?, fsubmitentity = ? where fid = ? and fstatus != '9'", updateParams);
        }
    }

    /**
     * Returns the IDs of all models whose freporttype is '7', or an empty set when there are none.
     */
    public Set<Long> getAllBgmModelIdSet() {
        Set<Long> result = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_model where freporttype = '7'");
        try (DataSet dataSet = DB.queryDataSet("getAllBgmModel",
                DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fid = next.getLong("fid");
                result.add(fid);
            }
        }

        return result;
    }

    /**
     * Removes surplus stored processes of one model that share a combination. In each group, all
     * rows in draft, underway or completed status are kept. Of the other rows, the first is
     * retained and the rest deleted, and that retained row is deleted too when the group has any
     * kept status. For example, [blank A, draft B, blank C] deletes A and C, while [blank A, blank
     * C] deletes only C.
     */
    public void removeRepeatReportProcess(Long modelId) {
        Map<ReportProcess, List<ReportProcess>> map = new LinkedHashMap<>();

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The grouping query returns only combinations with more than one row; each group is then
        // loaded through a separate query.
        sqlBuilder.append("select fmodel, ftemplate, fentity, fdatatype, fversion, fperiod from t_eb_reportprocess group by fmodel, ftemplate, fentity, fdatatype, fversion, fperiod having count(fid) > 1 and fmodel = ?", modelId);
        try (DataSet dataSet = DB.queryDataSet("queryRepeatReportProcess",
                DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fmodel = next.getLong("fmodel");
                Long ftemplate = next.getLong("ftemplate");
                Long fentity = next.getLong("fentity");
                Long fdatatype = next.getLong("fdatatype");
                Long fversion = next.getLong("fversion");
                Long fperiod = next.getLong("fperiod");
                // Array order must match the placeholders of the row query: template, entity,
                // period, data type, version, model.
                createReportProcessForDelete(map, new Object[] {
                        ftemplate, fentity, fperiod, fdatatype, fversion, fmodel});
            }
        }

        Set<Long> toDeleteIdSet = new HashSet<>(16);
        for (Map.Entry<ReportProcess, List<ReportProcess>> entry : map.entrySet()) {
            List<ReportProcess> value = entry.getValue();

            boolean flag = false;
            // A retainId of 0 means no row outside the three kept statuses has been seen yet in
            // this group.
            Long retainId = 0L;
            for (ReportProcess reportProcess : value) {
                if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcess.getStatus())) {
                    flag = true;
                } else if (IDUtils.isEmptyLong(retainId)) {
                    retainId = reportProcess.getId();
                } else {
                    toDeleteIdSet.add(reportProcess.getId());
                }
            }
            if (flag && IDUtils.isNotEmptyLong(retainId)) {
                // 剩下的那条也删除
                toDeleteIdSet.add(retainId);
            }
        }
        // All surplus IDs of the model go into a single IN delete, which runs only when at least
        // one row is to be removed.
        if (CollectionUtils.isNotEmpty(toDeleteIdSet)) {
            SqlBuilder deleteSqlBuilder = new SqlBuilder();
            deleteSqlBuilder.append("delete from t_eb_reportprocess where ");
            deleteSqlBuilder.appendIn(" fid ", toDeleteIdSet.toArray());
            DB.execute(DBRoute.of("epm"), deleteSqlBuilder);
        }
    }

    /**
     * Loads every row of one combination and files it under the combination key, so the map ends
     * up with one list per duplicated combination. Only ID, status and combination fields are
     * filled.
     */
    private void createReportProcessForDelete(Map<ReportProcess, List<ReportProcess>> map, Object[] param) {
        try (DataSet dataSet = DB.queryDataSet("queryToDeleteRepeatProcess",
                DBRoute.of("epm"),
                "select fid, fstatus, fmodel, ftemplate, fentity, fdatatype, fversion, fperiod from t_eb_reportprocess where ftemplate = ? and fentity = ? and fperiod = ? and fdatatype = ? and fversion = ? and fmodel = ?", param)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fid = next.getLong("fid");
                String fstatus = next.getString("fstatus");
                Long fmodel = next.getLong("fmodel");
                Long ftemplate = next.getLong("ftemplate");
                Long fentity = next.getLong("fentity");
                Long fdatatype = next.getLong("fdatatype");
                Long fversion = next.getLong("fversion");
                Long fperiod = next.getLong("fperiod");

                ReportProcess reportProcess = new ReportProcess();
                reportProcess.setId(fid);
                reportProcess.setStatus(fstatus);
                reportProcess.setModelId(fmodel);
                reportProcess.setTemplateId(ftemplate);
                reportProcess.setEntityId(fentity);
                reportProcess.setDataTypeId(fdatatype);
                reportProcess.setVersionId(fversion);
                reportProcess.setPeriodId(fperiod);

                // The group key comes from getReportProcessCombination, so rows with equal
                // combination fields share one list.
                List<ReportProcess> reportProcesses = map.computeIfAbsent(reportProcess.getReportProcessCombination(), t -> new ArrayList<>(16));
                reportProcesses.add(reportProcess);
            }
        }
    }

}
