/*
 * Keeps report progress records for a model. It creates or refreshes them from requests scoped to
 * a period, data type and version, and deletes them only when their reference count stays below
 * two and no effective approval bill blocks them. Saving runs under a per-model distributed lock
 * and asks the delegate service to build candidate records. It matches them to stored rows by
 * combination key and queues updates and inserts after checking approval bills on the entity and
 * its ancestors. Deletion passes stored rows through task-process and scheme-assignment reference
 * counting, then through an approval bill filter, before the delegate removes the remaining ids.
 * Scheme assignment turns template-organisation rows into save requests after checking that each
 * scheme has enabled members.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-call state in fields. Callers use the single shared instance, and data shared
 * between steps of one call, such as the approval bill map, travels in the ReportProcessConfig
 * argument.
 */
public class ReportProcessAggService {

    private static final Log log = LogFactory.getLog(ReportProcessAggService.class);
    /**
     * Built eagerly. The private constructor keeps it the only instance.
     */
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    private ReportProcessAggService() {
    }

    /**
     * Delegate that builds, reads, writes and deletes records. This class adds locking, status
     * decisions and reference filtering around it. The field is set once, when the singleton is
     * constructed.
     */
    private final IReportProcessService reportProcessService = ReportProcessServiceImpl.getInstance();

    /**
     * Handles the requests one at a time inside the lock. Each request gets the same model cache
     * and the same config, so values the config holds can be shared across requests. A null or
     * empty list returns before any lock is created. Any exception is logged and rethrown, and in
     * every case the config is cleared and the lock released.
     */
    public void saveReportProcess(@NotNull List<BaseRptProcessRequest> saveRptProcessRequests, Long modelId, ReportProcessConfig config) {
        if (CollectionUtils.isEmpty(saveRptProcessRequests)) {
            return;
        }
        // The lock key contains the model id, so saves on different models do not block each
        // other, while two saves on one model cannot interleave.
        try (DLock lock = DLock.create("eb/saveReportProcess/" + modelId)) {
            boolean isLocked = false;
            try {
                // A false result from tryLock ends the save with a business exception asking the
                // user to retry.
                isLocked = lock.tryLock();
                if (!isLocked) {
                    throw new KDBizException(ResManager.loadKDString("获取分布式锁失败，请重试。", "", "epm-eb-formplugin"));
                }
                // One model cache is attached to every request, so the delegate builds records
                // from the same cached members.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                for (BaseRptProcessRequest saveRptProcessRequest : saveRptProcessRequests) {
                    saveRptProcessRequest.setModelCacheHelper(modelCache);
                    Long periodId = saveRptProcessRequest.getPeriodId();
                    Long dataTypeId = saveRptProcessRequest.getDataTypeId();
                    Long versionId = saveRptProcessRequest.getVersionId();
                    List<ReportProcess> reportProcessList = reportProcessService.createReportProcessList(saveRptProcessRequest, config);
                    saveReportProcessList(periodId, dataTypeId, versionId, reportProcessList, modelId, config);
                }
            } catch (Exception ex) {
                log.error("saveReportProcess error", ex);
                throw ex;
            } finally {
                // Cleared even on failure so cached lookups do not outlive this call. A null
                // config is allowed because saveReportProcessList makes its own.
                if (config != null) {
                    config.clear();
                }
                // Unlocks only what was acquired. The flag stays false when tryLock failed and the
                // exception was thrown.
                if (isLocked) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Merges one request's built records into storage. Stored rows of the same model, period, data
     * type and version are mapped by combination key. A built record that matches a stored row
     * becomes an update that keeps the stored id; any other record becomes an insert. If the
     * matched stored row's own combination has an effective approval bill, the record goes to
     * neither list, so that row is not rewritten here.
     */
    private void saveReportProcessList(Long periodId, Long dataTypeId, Long versionId, List<ReportProcess> reportProcessList, Long modelId, ReportProcessConfig config) {
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        // Used only to walk entity parents in getReportProcess.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A missing config is replaced by a local one so the lazy lookups below still work. That
        // local object is dropped when the method returns.
        if (config == null) {
            config = new ReportProcessConfig();
        }
        List<ReportProcess> _reportProcess = reportProcessService.getReportProcessList(modelId, periodId, dataTypeId,
                versionId, null, null);
        // 获取库内数据的映射表 reportProcess -> ReportProcess
        Map<ReportProcess, ReportProcess> reportProcessListFromDbMap = reportProcessService.convertReportProcessListToCombinationMap(_reportProcess);
        // 本次即将插入到库里的数据
        Set<ReportProcess> rptCombinationSet = new LinkedHashSet<>(16);
        // Batch parameter arrays. The update batch is written before the insert batch at the end.
        List<Object[]> insertParams = new LinkedList<>();
        List<Object[]> updateParams = new LinkedList<>();

        // The bill map is stored in the config's map under the key false, so while that map is
        // kept the query is not repeated. The status codes are pasted into the SQL text by
        // getApproveBillMap.
        Map<ReportProcess, Long> approveBillMap = config.getApproveBillMap().computeIfAbsent(false,
                f -> getApproveBillMap(modelId, "'B', 'C', 'E'"));
        // With no effective bill at all, the parent walk is skipped for every record, which saves
        // member lookups.
        boolean hasApproveBill = approveBillMap.size() > 0;
        // The supplier loads the ids of this model's read-only templates. New records on those
        // templates get the read-only status below.
        Set<Long> readTemplateIds = config.getReadTemplateIds(() -> {
            // 查询该模型下的只读模版
            Map<Object, DynamicObject> roTemplates = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isReadOnly", "=", Boolean.TRUE)});
            return IDUtils.toLongs(roTemplates.keySet());
        });
        // Taken once, so every insert in this batch carries the same creator and creation time.
        // Updates do not use them.
        long creater = RequestContext.get().getCurrUserId();
        Date createDate = TimeServiceHelper.now();
        // Parent lists cached per entity id for this call, so several templates on one entity
        // query the model cache only once.
        Map<Long, List<Member>> entityParentMemberMap = new HashMap<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            ReportProcess fromDbReportProcess = reportProcessListFromDbMap.get(reportProcess.getReportProcessCombination());
            // Computed for every record, stored or new, whenever any bill exists. The result is an
            // ancestor's stored row whose combination has an effective bill, or null.
            ReportProcess parentOrgReport = hasApproveBill ? getReportProcess(modelCacheHelper, approveBillMap, reportProcessListFromDbMap, reportProcess, reportProcess.getEntityId(), entityParentMemberMap) : null;
            // Stored row found: the record becomes an update, or nothing at all when the stored
            // row's combination has an effective bill.
            if (fromDbReportProcess != null) {
                // Looked up by the stored row's combination. A non-empty id skips the whole update
                // branch and leaves the stored row as it is.
                Long approveBillId = approveBillMap.get(fromDbReportProcess.getReportProcessCombination());
                /*
                   更新时:设置 ID 但是不更新创建人和创建时间
                */
                reportProcess.setId(fromDbReportProcess.getId());
                /*如果审批流已经生效,则不能修改*/
                if (IDUtils.isEmptyLong(approveBillId)) {
                    /* 审批上级已经生效*/
                    if (parentOrgReport != null) {
                        // Copies status, bill and submission details from the approved ancestor,
                        // so the entity shows the ancestor's approval state.
                        reportProcess.setStatus(parentOrgReport.getStatus());
                        reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                        reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                        reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                        reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
                        updateParams.add(reportProcess.getUpdateParams());
                    }
                    /* 本身有报表记录 */
                    else {
                        // A stored modifier means the report was already edited. The status falls
                        // back to TEMPSAVE, and the modifier and modify date are carried over so
                        // the update does not lose them.
                        if (IDUtils.isNotEmptyLong(fromDbReportProcess.getModifier())) {
                            reportProcess.setStatus(BgTaskStateEnum.TEMPSAVE.getNumber());
                            reportProcess.setModifier(fromDbReportProcess.getModifier());
                            reportProcess.setModifyDate(fromDbReportProcess.getModifyDate());
                            updateParams.add(reportProcess.getUpdateParams());
                        } else {
                            // Never modified and no approved ancestor: the stored row is rewritten
                            // as UNPREPARED, whatever status it had before.
                            reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                            updateParams.add(reportProcess.getUpdateParams());
                        }
                    }
                }
            } else {
                // Keeps an id the delegate already assigned. Only an empty id gets a fresh global
                // id.
                if (IDUtils.isEmptyLong(reportProcess.getId())) {
                    reportProcess.setId(GlobalIdUtil.genGlobalLongId());
                }
                /*任务组织审批上级已经通过了*/
                if (parentOrgReport != null) {
                    reportProcess.setStatus(parentOrgReport.getStatus());
                    reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                    reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                    reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                    reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
                }
                // A read-only template overrides any status, including one just copied from an
                // approved ancestor.
                if (readTemplateIds.contains(reportProcess.getTemplateId())) {
                    reportProcess.setStatus(BgTaskStateEnum.READONLY.getNumber());
                } else if (StringUtils.isEmpty(reportProcess.getStatus())) {
                    reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                }
                // Parameters are built before the duplicate check, so a record skipped as a
                // duplicate still had its id and status set.
                Object[] params = reportProcess.getInsertParams(creater, createDate);
                // 本次已插入相同组合的数据则跳过
                if (rptCombinationSet.contains(reportProcess.getReportProcessCombination())) {
                    continue;
                }
                /* 写入进去 */
                rptCombinationSet.add(reportProcess.getReportProcessCombination());
                insertParams.add(params);
            }
        }

        // Updates are written before inserts. The delegate is not called for an empty list.
        if (CollectionUtils.isNotEmpty(updateParams)) {
            reportProcessService.updateReportProcess(updateParams);
        }
        if (CollectionUtils.isNotEmpty(insertParams)) {
            reportProcessService.saveReportProcess(insertParams);
        }
    }

    /**
     * Finds the nearest ancestor, in the order getParents returns them, that has a stored row
     * whose combination carries an effective approval bill. The record itself serves as the lookup
     * key: its entity is set to each parent id in turn and its report key is cleared. Both
     * original values are restored on every return path, so callers see the record unchanged.
     */
    private ReportProcess getReportProcess(IModelCacheHelper modelCacheHelper, Map<ReportProcess, Long> approveBillMap, Map<ReportProcess, ReportProcess> reportProcessListFromDbMap,
                                           ReportProcess reportProcess, Long entityId, Map<Long, List<Member>> entityParentMemberMap) {
        ReportProcess parentOrgReport = null;

        Long entityViewId = reportProcess.getEntityViewId();
        Integer reportKey = reportProcess.getReportKey();
        // A missing member yields an empty list that is also cached. An entity absent from the
        // view is therefore looked up once and treated as having no parents.
        List<Member> parents = entityParentMemberMap.computeIfAbsent(entityId, t -> {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
            if (member != null) {
                return modelCacheHelper.getParents(entityViewId, member, false);
            }
            return new ArrayList<>(16);
        });
        if (CollectionUtils.isNotEmpty(parents)) {
            for (Member parent : parents) {
                Long parentId = parent.getId();
                reportProcess.setEntityId(parentId);
                reportProcess.setReportKey(null);
                ReportProcess reportProcessKey = reportProcess;
                // Parents with no stored row in this slice are skipped, and the walk moves on to
                // the next parent.
                parentOrgReport = reportProcessListFromDbMap.get(reportProcessKey);
                if (parentOrgReport == null) {
                    continue;
                }
                // A stored parent row without an effective bill is also passed over, so a higher
                // ancestor with a bill can still be returned.
                Long approveBillId = approveBillMap.get(parentOrgReport.getReportProcessCombination());
                //上级审批流已经生效，则不能重新编排
                if (IDUtils.isNotEmptyLong(approveBillId)) {
                    reportProcess.setEntityId(entityId);
                    reportProcess.setReportKey(reportKey);
                    return parentOrgReport;
                }
            }
        }
        // No ancestor matched: the record is restored and null tells the caller there is nothing
        // to inherit.
        reportProcess.setEntityId(entityId);
        reportProcess.setReportKey(reportKey);
        return null;
    }

    /**
     * Pure pass-through to the delegate for a single status change.
     */
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequest);
    }

    /**
     * List form of the status update, also passed to the delegate unchanged.
     */
    public void updateReportProcessStatus(@NotNull List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequestList);
    }

    /**
     * Single-request form. It reuses the list overload with the request's own model id.
     */
    public void deleteReportProcess(@NotNull BaseRptProcessRequest deleteRptProcessRequest) {
        deleteReportProcess(deleteRptProcessRequest.toList(), deleteRptProcessRequest.getModelId());
    }

    /**
     * 过滤掉仍被引用的报表和已有生效审批单的报表后删除剩余报表
     */
    public void deleteReportProcess(@NotNull List<BaseRptProcessRequest> deleteRptProcessRequestList, Long modelId) {
        // Order matters. Reference filtering runs on all stored rows matching the requests, and
        // the approval filter runs only on what survives it. Example: a row referenced by two task
        // processes is dropped at the first step even if it has no bill.
        List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(deleteRptProcessRequestList);
        // 被引用的报表会在此处过滤掉
        List<ReportProcess> onlyOneQuoteReportProcessList = filterReportProcessQuote(deleteRptProcessRequestList, reportProcessList, modelId);
        List<ReportProcess> notApproveBillProcessList = filterApproveBill(onlyOneQuoteReportProcessList, modelId);
        if (CollectionUtils.isEmpty(notApproveBillProcessList)) {
            return;
        }
        // Duplicate ids collapse in the set before the delegate deletes them.
        Set<Long> collect = notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
        reportProcessService.deleteReportProcess(collect);
    }

    /**
     * 统计每个报表被任务和方案下达引用的次数，返回引用次数小于 2 的报表
     *
     * @param deleteRptProcessRequestList 本次删除各个模版对应的组织范围
     * @param wantToDeleteList            本次要删除的报表
     */
    public List<ReportProcess> filterReportProcessQuote(List<BaseRptProcessRequest> deleteRptProcessRequestList, List<ReportProcess> wantToDeleteList, Long modelId) {
        // Every candidate starts at zero references. The task pass adds to this same map in place
        // and hands it on, so scheme-assignment references are added on top of task references. A
        // row is kept for deletion only while the sum is below two.
        Map<ReportProcess, Integer> wantToDeleteMap = createWantToDeleteMap(wantToDeleteList);
        // 过滤任务或者方案下达组织, (同样需要进行方案和任务的全覆盖)
        Map<ReportProcess, Integer> filterTaskProcessList = filterQuoteFromTask(modelId, deleteRptProcessRequestList, wantToDeleteMap);
        Map<ReportProcess, Integer> filterAssignProcessList = filterQuoteFromSchemeAssign(modelId, deleteRptProcessRequestList, filterTaskProcessList);

        // Example: one task reference and no scheme reference gives 1, so the row is deletable.
        // One of each gives 2, so the row is kept.
        List<ReportProcess> result = createProcessListFromMap(filterAssignProcessList);
        if (CollectionUtils.isEmpty(result)) return result;
        return result;
    }

    /**
     * Keys are the ReportProcess objects themselves. The counting step looks them up in the
     * reference maps by each key's combination, not by the key.
     */
    private Map<ReportProcess, Integer> createWantToDeleteMap(List<ReportProcess> wantToDeleteList) {
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        wantToDeleteList.forEach(e -> result.put(e, 0));
        return result;
    }

    /**
     * A count of zero or one passes. A count of two or more leaves the row out of the result.
     */
    private List<ReportProcess> createProcessListFromMap(Map<ReportProcess, Integer> map) {
        List<ReportProcess> result = new ArrayList<>(16);
        map.forEach((k, v) -> {
            if (v < 2) result.add(k);
        });
        return result;
    }


    /**
     * 过滤已经过审批流的报表，不能删除报表
     *
     * @param wantToDeleteList 本次删除的报表
     */
    public List<ReportProcess> filterApproveBill(List<ReportProcess> wantToDeleteList, Long modelId) {
        // Uses the same bill status codes as saving. When no bill matches at all, the input list
        // itself is returned rather than a copy, and the per-row check below is not reached.
        List<ReportProcess> result = new ArrayList<>(16);
        // 查询已生效的审批流信息
        Map<ReportProcess, Long> approveBillMap = getApproveBillMap(modelId, "'B','C','E'");
        //没有生效的审批单则全部删除
        if (approveBillMap.size() == 0) return wantToDeleteList;
        // A row is dropped if it carries a bill id itself, or if its combination has an effective
        // bill in the model.
        for (ReportProcess reportProcess : wantToDeleteList) {
            if (IDUtils.isNotEmptyLong(reportProcess.getApproveBillId())) {
                continue;
            }
            Long approveBillId = approveBillMap.get(reportProcess.getReportProcessCombination());
            //已经生效，不能删除
            if (IDUtils.isNotEmptyLong(approveBillId)) {
                continue;
            }
            result.add(reportProcess);
        }
        return result;
    }

    /**
     * Maps combination key to bill id for the model, joining bill headers to their entries, with
     * one key per entry template. The status filter is pasted verbatim into an IN clause, so
     * callers pass codes that are already quoted and comma separated. A null or empty filter
     * selects bills in any status. When several rows map to one combination, the last row read
     * wins.
     */
    private Map<ReportProcess, Long> getApproveBillMap(Long modelId, String billStatusFilter) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid, b.ftempid from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fmodelid = ?";
        if (StringUtils.isNotEmpty(billStatusFilter)) {
            sql = "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid, b.ftempid from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fmodelid = ? and fbillstatus in (" + billStatusFilter + ")";
        }
        sqlBuilder.append(sql, new Object[]{modelId});
        Map<ReportProcess, Long> approveBillMap = new LinkedHashMap<>();
        try (DataSet dataSet = DB.queryDataSet("getAllApproveBill", DBRoute.of("epm"), sqlBuilder)) {
            // Example: one bill with entries for templates T1 and T2 yields two keys that share
            // that bill id.
            for (Row next : dataSet) {
                Long approveBillId = next.getLong("fid");
                Long periodId = next.getLong("fdimperiodnew");
                Long dataTypeId = next.getLong("fdimdatatype");
                Long versionId = next.getLong("fdimversionnew");
                Long entityId = next.getLong("feborgid");
                Long templateId = next.getLong("ftempid");
                ReportProcess rptCombinationStr = getRptCombinationStr(modelId, templateId, entityId, periodId, dataTypeId, versionId);
                // 暂时不考虑不同审批单是否一致
                approveBillMap.put(rptCombinationStr, approveBillId);
            }
        }
        return approveBillMap;
    }

    /**
     * Builds the six-part combination key used for the map lookups in this class.
     */
    private ReportProcess getRptCombinationStr(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        return ReportProcess.buildReportProcessCombination(modelId, templateId, entityId, periodId, dataTypeId, versionId);
    }

    /**
     * 统计方案分配中下达的模板组织对报表的引用次数
     */
    private Map<ReportProcess, Integer> filterQuoteFromSchemeAssign(Long modelId,
                                                                    List<BaseRptProcessRequest> deleteRptProcessRequests,
                                                                    Map<ReportProcess, Integer> wantToDeleteList) {
        // Counts scheme-assignment references per combination. Assignments whose period, data type
        // and version string matches a request give the schemes. Each template-organisation row of
        // those schemes is expanded by its range in the scheme's org view into entity ids. Each
        // (template, entity, pdv) key then collects the ids of the template-org rows that reach
        // it.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Map<ReportProcess, Integer> result = new HashMap<>(16);
        // An empty input returns a new empty map, so nothing is left to delete.
        if (wantToDeleteList.isEmpty()) {
            return result;
        }
        List<DynamicObject> schemeAssignList = getSchemeAssignList(modelId, deleteRptProcessRequests);
        // No matching assignment adds no references, and the counts from the task pass come back
        // unchanged.
        if (CollectionUtils.isEmpty(schemeAssignList)) {
            return wantToDeleteList;
        }
        // Maps each scheme id to the pdv strings it is assigned under. One scheme can be assigned
        // to several period, data type and version combinations.
        Map<Long, Set<String>> schemePdvStrMap = new HashMap<>(schemeAssignList.size());

        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            String pdvStr = getPdvStr(dynamicObject);
            Set<String> pdvStrSet = schemePdvStrMap.computeIfAbsent(scheme, t -> new HashSet<>(16));
            pdvStrSet.add(pdvStr);
        }

        Set<Long> schemeIdSet = schemePdvStrMap.keySet();
        Map<Long, Long> schemeOrgViewMap = getSchemeOrgViewMap(schemeIdSet);
        DynamicObjectCollection templateOrgListBySchemeIdSet = getTemplateOrgListBySchemeIdSet(schemeIdSet);
        Map<ReportProcess, Set<Long>> pdvStrIdMap = new LinkedHashMap<>();
        for (DynamicObject dynamicObject : templateOrgListBySchemeIdSet) {
            long id = dynamicObject.getLong("id");
            long scheme = dynamicObject.getLong("scheme");
            // The org view comes from the scheme itself, so expansion follows that scheme's
            // hierarchy, not the request's view.
            Long orgViewId = schemeOrgViewMap.get(scheme);
            Set<String> pdvStrSet = schemePdvStrMap.get(scheme);
            long template = dynamicObject.getLong("template");
            long org = dynamicObject.getLong("org");
            int orgrange = dynamicObject.getInt("orgrange");

            Set<Long> entityIdSet = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, org, orgrange);

            // Cross product of the scheme's pdv strings and its expanded entities. Example: two
            // pdv strings and three entities add this template-org id to six keys.
            for (String pdvStr : pdvStrSet) {
                for (Long entityId : entityIdSet) {
                    ReportProcess reportKey = getRptProcessCombinationStr(modelId, template, entityId, pdvStr);
                    Set<Long> templateOrgId = pdvStrIdMap.computeIfAbsent(reportKey, t -> new HashSet<>(16));
                    templateOrgId.add(id);
                }
            }
        }
        // The requests are passed along so the shared counter can recognise when the deletion
        // request fully covers a combination's references.
        result = filterRptProcessByPdvMap(pdvStrIdMap, wantToDeleteList, deleteRptProcessRequests, modelId);
        return result;
    }

    /**
     * 根据 pdv 信息以及即将删除的信息累计引用次数
     */
    private Map<ReportProcess, Integer> filterRptProcessByPdvMap(Map<ReportProcess, Set<Long>> pdvStrIdMap, Map<ReportProcess, Integer> wantToDeleteList, List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // No references were found, so the counts stay as they are.
        if (MapUtils.isEmpty(pdvStrIdMap)) {
            return wantToDeleteList;
        }
        Map<ReportProcess, Integer> targetNumber = createTargetNumber(deleteRptProcessRequests, modelId);
        wantToDeleteList.forEach((k, v) -> {
            ReportProcess reportProcessCombination = k.getReportProcessCombination();
            // 如果这个组织在这个模板pdv 下有下达组织的记录， 那么则需要获取一下另外一边的记录，看是否相等(全覆盖)
            Set<Long> processIdSet = pdvStrIdMap.get(reportProcessCombination);
            // Also reached when the requests expand to no entity at all. In that case the scheme
            // pass counts the same way as the task pass.
            if (targetNumber.isEmpty()) {
                if (CollectionUtils.isNotEmpty(processIdSet)) {
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
                }
            } else if (CollectionUtils.isNotEmpty(processIdSet)) {
                Integer count = targetNumber.get(reportProcessCombination);
                if (count == null) {
                    log.info("filterRptProcessByPdvMap count is null,reportProcessCombination:" + reportProcessCombination);
                }
                // Example: template-org rows 11 and 12 both reach a combination and the request
                // covers it twice, so 2 equals 2 and the count rises by 1. If the request covered
                // it once, the count would rise by 2 and the row would be kept. A missing count is
                // logged and treated as not covered.
                if (count != null && count == processIdSet.size()) {
                    // 全覆盖，直接加1
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + 1);
                } else {
                    // 没有全覆盖，按引用数量累加
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
                }
            }
        });
        return wantToDeleteList;
    }

    /**
     * Counts how many times the deletion requests produce each combination, after expanding each
     * template-entity pair by its range in the request's entity view. A null request list or null
     * model id gives an empty map, which is what the task pass gets by passing nulls.
     */
    private Map<ReportProcess, Integer> createTargetNumber(List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        Map<ReportProcess, Integer> result = new LinkedHashMap<>();
        if (deleteRptProcessRequests == null || modelId == null) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (BaseRptProcessRequest request : deleteRptProcessRequests) {
            // The key uses the request's own model id. The method's argument only selects the
            // model cache.
            Long model = request.getModelId();
            Long version = request.getVersionId();
            Long datatype = request.getDataTypeId();
            Long period = request.getPeriodId();
            for (TemplateEntityDto templateEntityDto : request.getTemplateEntityDtoList()) {
                Set<Long> entityIdSet = MemberHelper.getEntityIdSetByView(modelCacheHelper, request.getEntityViewId(), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Long entityId : entityIdSet) {
                    ReportProcess reportKey = ReportProcess.buildReportProcessCombination(model, templateEntityDto.getTemplateId(), entityId, period, datatype, version);
                    // merge counts repeats. Example: two pairs of one template whose ranges both
                    // include entity E add 2 to that key.
                    result.merge(reportKey, 1, Integer::sum);
                }
            }
        }
        return result;
    }

    /**
     * 查询方案orgView
     */
    private Map<Long, Long> getSchemeOrgViewMap(Set<Long> schemeIdSet) {
        // Maps scheme id to org view id, read from eb_rptscheme. A scheme that is not found is
        // absent from the map, so later lookups for it give a null view.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", schemeIdSet);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme",
                "id, orgview",
                filter.toArray());
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            long orgview = dynamicObject.getLong("orgview");
            result.put(id, orgview);
        }
        return result;
    }

    /**
     * Reads every template-org row of the given schemes, with the fields needed for range
     * expansion.
     */
    private DynamicObjectCollection getTemplateOrgListBySchemeIdSet(Set<Long> schemeIdSet) {
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        return QueryServiceHelper.query("eb_templateorg",
                "id, template, org, scheme, orgrange",
                filter.toArray());
    }

    /**
     * Loads every assignment of the model and keeps those whose pdv string equals one of the
     * requests' strings. The filtering happens in memory after the query. An empty request list
     * returns an empty list without querying.
     */
    private List<DynamicObject> getSchemeAssignList(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return result;
        }
        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign",
                "id, year, datatype, version, scheme",
                filter.toArray());
        for (DynamicObject dynamicObject : query) {
            String str = getPdvStr(dynamicObject);
            if (pdvStrSet.contains(str)) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * Joins the year, data type and version ids with #. Example: ids 100, 200 and 300 give
     * "100#200#300". Matching against requests works only on equal strings.
     */
    private String getPdvStr(DynamicObject dynamicObject) {
        long year = dynamicObject.getLong("year");
        long datatype = dynamicObject.getLong("datatype");
        long version = dynamicObject.getLong("version");
        String pdvStr = year + "#" + datatype + "#" + version;
        return pdvStr;
    }

    /**
     * Counts task-process references. Task lists of the model that match a request's pdv string
     * lead to their tasks, and filterTaskIds reduces dispatched copies. Each t_eb_taskprocess row
     * of the remaining tasks then adds its id under the (template, org, pdv) key of its task.
     */
    private Map<ReportProcess, Integer> filterQuoteFromTask(Long modelId,
                                                            List<BaseRptProcessRequest> deleteRptProcessRequests,
                                                            Map<ReportProcess, Integer> wantToDeleteList) {
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        // Empty candidates give a new empty map, and the scheme pass then returns an empty map as
        // well.
        if (wantToDeleteList.isEmpty()) {
            return result;
        }
        List<DynamicObject> taskList = getTaskList(modelId, deleteRptProcessRequests);
        if (CollectionUtils.isEmpty(taskList)) {
            // No matching task list, or no task under them, adds nothing. The candidates move on
            // with their counts unchanged.
            return wantToDeleteList;
        }
        Set<Long> taskListIdSet = new HashSet<>(16);
        Map<Long, String> taskListPdvStrMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskList) {
            long id = dynamicObject.getLong("id");
            taskListIdSet.add(id);
            taskListPdvStrMap.put(id, getPdvStr(dynamicObject));
        }
        DynamicObjectCollection tasks = getTasks(taskListIdSet);
        if (CollectionUtils.isEmpty(tasks)) {
            return wantToDeleteList;
        }
        Set<Long> taskIdSet = new HashSet<>(16);
        Map<Long, String> taskPdvMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            long tasklist = task.getLong("tasklist");
            long id = task.getLong("id");
            taskIdSet.add(id);
            // Each task takes the pdv string of its task list, which is used later to key its
            // process rows.
            taskPdvMap.put(id, taskListPdvStrMap.get(tasklist));
        }

        // 判断从计划到任务任务和任务组织之间是否使用了任务委派分发中的指定汇总，如果有则进行过滤处理
        Set<Long> toQueryTaskIds = filterTaskIds(taskIdSet);

        Map<Long, Set<String>> taskTimes = new HashMap<>(16);
        Map<ReportProcess, Set<Long>> rptProcessCombinationQuoteMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftaskid, forgid, ftemplateid from t_eb_taskprocess where ");
        sqlBuilder.appendIn("ftaskid", toQueryTaskIds.toArray());
        try (DataSet dataSet = DB.queryDataSet("queryTaskProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Long id = next.getLong("fid");
                Long ftaskid = next.getLong("ftaskid");
                Long ftemplateid = next.getLong("ftemplateid");
                ReportProcess reportKey = getRptProcessCombinationStr(modelId, ftemplateid, forgid, taskPdvMap.get(ftaskid));
                // The key's set is created before the duplicate check. A repeated template-org
                // pair therefore still registers the key, holding only the ids already collected.
                final Set<Long> processIdSet = rptProcessCombinationQuoteMap.computeIfAbsent(reportKey, t -> new HashSet<>(16));
                String strTemplateAndOrg = ftemplateid + "#" + forgid;
                // Within one task, each template#org pair counts once, and a second process row
                // for the same template and org in that task is skipped. The same pair in another
                // task counts again.
                if (taskTimes.containsKey(ftaskid) && taskTimes.get(ftaskid).contains(strTemplateAndOrg)) {
                    continue;
                }
                Set<String> set;
                if (taskTimes.containsKey(ftaskid)) {
                    set = taskTimes.get(ftaskid);
                } else {
                    set = new HashSet<>(16);
                }
                set.add(strTemplateAndOrg);
                taskTimes.put(ftaskid, set);
                processIdSet.add(id);
            }
        }
        // Nulls mean no target numbers apply, so every distinct process id is one reference.
        result = filterRptProcessByPdvMap(rptProcessCombinationQuoteMap, wantToDeleteList, null, null);
        return result;
    }

    // 任务委派中被分发的任务，同一来源只保留一个任务
    private Set<Long> filterTaskIds(Set<Long> taskIdSet) {
        // Only dispatch records with source type "2" take part. Tasks without such a record pass
        // through unchanged.
        QFilter qFilter = new QFilter("taskid", "in", taskIdSet);
        qFilter.and("sourcetype", "=", "2");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave",
                "task, taskid, sourcetype",
                qFilter.toArray());

        // Two views of the same records: each dispatched task id mapped to its source task, and
        // each source task mapped to all of its dispatched task ids.
        Map<Long, Long> taskTaskListMap = new HashMap<>(16);
        Map<Long, Set<Long>> taskListTaskMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            taskTaskListMap.put(dynamicObject.getLong("taskid"),
                    dynamicObject.getLong("task"));
            final Set<Long> task = taskListTaskMap.computeIfAbsent(dynamicObject.getLong("task"), t -> new HashSet<>(16));
            task.add(dynamicObject.getLong("taskid"));
        }
        Set<Long> toQueryTaskIds = new HashSet<>(16);
        Set<Long> hasPutTaskListIds = new HashSet<>(16);
        // Example: tasks A and B are both dispatched from S, and task C is not dispatched. The
        // result holds C and one of A or B. Which of A or B is kept is whichever the HashSet
        // iterates first.
        for (Long taskId : taskIdSet) {
            Long taskListId = taskTaskListMap.get(taskId);
            if (IDUtils.isNotEmptyLong(taskListId)) {
                if (hasPutTaskListIds.contains(taskListId)) {
                    continue;
                }
                Set<Long> taskIds = taskListTaskMap.get(taskListId);
                if (CollectionUtils.isNotEmpty(taskIds) && taskIds.stream().findFirst().isPresent()) {
                    toQueryTaskIds.add(taskIds.stream().findFirst().get());
                    hasPutTaskListIds.add(taskListId);
                }
            } else {
                toQueryTaskIds.add(taskId);
            }
        }
        return toQueryTaskIds;
    }

    /**
     * Four-part form of the combination key, where period, data type and version arrive as the pdv
     * string.
     */
    private ReportProcess getRptProcessCombinationStr(Long modelId, Long templateId, Long orgId, String pdvStr) {
        return ReportProcess.buildReportProcessCombination(modelId, templateId, orgId, pdvStr);
    }

    /**
     * Reads the tasks of the given task lists. An empty set skips the query and returns an empty
     * collection.
     */
    private DynamicObjectCollection getTasks(Set<Long> taskListIdSet) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(taskListIdSet)) {
            return result;
        }
        QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
        return QueryServiceHelper.query("eb_task",
                "id, tasklist",
                filter.toArray());
    }

    /**
     * Applies the same in-memory pdv matching as getSchemeAssignList to the model's task lists.
     */
    private List<DynamicObject> getTaskList(Long modelId, List<BaseRptProcessRequest> deleteRptProcessRequests) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return result;
        }
        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }
        QFilter taskListFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection taskListObjs = QueryServiceHelper.query("eb_tasklist",
                "id, year, datatype, version",
                taskListFilter.toArray());

        for (DynamicObject taskListObj : taskListObjs) {
            String str = getPdvStr(taskListObj);
            if (pdvStrSet.contains(str)) {
                result.add(taskListObj);
            }
        }

        return result;
    }


    public List<ReportProcess> getReportProcessList(Long modelId) {
        return reportProcessService.getReportProcessList(modelId);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        return reportProcessService.getReportProcessList(modelId, entityId);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        return reportProcessService.getReportProcessList(modelId, entityIdSet);
    }

    public List<ReportProcess> getReportProcessList(@NotNull BaseRptProcessRequest queryRptProcessRequest) {
        return reportProcessService.getReportProcessList(queryRptProcessRequest.toList());
    }

    /**
     * A null or empty list returns a new empty list without calling the delegate.
     */
    public List<ReportProcess> getReportProcessList(@NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        return reportProcessService.getReportProcessList(queryRptProcessRequestList);
    }

    /**
     * Same guard as getReportProcessList. The log line records the delegate's runtime class.
     */
    public List<ReportProcess> getReportProcessListWithOtherMsg(@NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        log.info("getReportProcessListWithOtherMsg start className:" + reportProcessService.getClass().getName() + "," + CollectionUtils.isEmpty(queryRptProcessRequestList));
        return reportProcessService.getReportProcessListWithOtherMsg(queryRptProcessRequestList);
    }

    /**
     * Exposes the delegate's combination-key map, the same kind of map saveReportProcessList
     * compares against.
     */
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses) {
        return reportProcessService.convertReportProcessListToCombinationMap(reportProcesses);
    }

    /**
     * 判断实体是否已经存在报表进度
     */
    public boolean checkEntityIsHasRptProcess(Long modelId, Long entityViewId, Set<Long> entityIds) {
        // Expands the given entities in the view with the range value RangeEnum.VALUE_50, then
        // reports whether any record exists in the model for the expanded ids.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId, entityIds, Integer.valueOf(RangeEnum.VALUE_50.getValue()));
        Set<Long> idSet = entityMemberByView.stream().map(BaseCache::getId).collect(Collectors.toSet());
        List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(modelId, idSet);
        return CollectionUtils.isNotEmpty(reportProcessList);
    }

    /**
     * 获取实体已经存在的报表进度
     */
    public List<ReportProcess> getEntityIsHasRptProcess(Long modelId, Long entityViewId, Set<Long> entityIds) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Same expansion as checkEntityIsHasRptProcess, but returns the records instead of a flag.
        List<Member> entityMemberByView = MemberHelper.getEntityMemberByView(modelCacheHelper, entityViewId, entityIds, Integer.valueOf(RangeEnum.VALUE_50.getValue()));
        Set<Long> idSet = entityMemberByView.stream().map(BaseCache::getId).collect(Collectors.toSet());
        return reportProcessService.getReportProcessList(modelId, idSet);
    }

    /**
     * Separate query method for the status check below. The caller closes the data set.
     */
    private DataSet queryHasApproveReportProcessList(SqlBuilder sqlBuilder) {
        return DB.queryDataSet("queryHasApproveReportProcessList", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Quick form of the check: a request's scan stops once any template-entity pair is found.
     */
    public boolean checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequest, Long modelId) {
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill = checkRequestHasApproveBill(deleteRptProcessRequest, modelId, true);
        return templateEntityDtosWithApproveBill != null && templateEntityDtosWithApproveBill.size() > 0;
    }

    /**
     * 检查请求中的模版组织是否有审批单
     *
     * @param quickReturn 找到一个即返回
     * @return 有审批单的模版组织
     */
    public Set<TemplateEntityDto> checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequest, Long modelId, boolean quickReturn) {
        // For each request, reads the stored records of its period, data type and version, limited
        // to its templates when it has any, whose status is UNDERWAY, COMPLETED or INCOMPLETE.
        // ReportProcessUtil.checkTemplateEntityDto then matches each row against the request's
        // template-entity pairs, and matches are collected into the returned set.
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill = new HashSet<>(16);
        for (BaseRptProcessRequest baseRptProcessRequest : deleteRptProcessRequest) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            Long periodId = baseRptProcessRequest.getPeriodId();
            Long dataTypeId = baseRptProcessRequest.getDataTypeId();
            Long versionId = baseRptProcessRequest.getVersionId();
            Set<Long> templateIdSet = baseRptProcessRequest.getTemplateIdSet();
            sqlBuilder.append("select fapprovebill,ftemplate, fentity from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ", new Object[]{modelId, periodId, dataTypeId, versionId});
            if (CollectionUtils.isNotEmpty(templateIdSet)) {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn("ftemplate", templateIdSet.toArray());
            }
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fstatus", new String[]{BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()});
            Map<TemplateEntityDto, Set<Long>> templateDtoEntityMap = baseRptProcessRequest.getTemplateDtoEntityMap();
            Set<TemplateEntityDto> toCheck = new HashSet<>(16);
            // Entity sets keyed by entity id and range. Only the first set seen for a key is kept,
            // so pairs of different templates sharing an entity and range share one set.
            Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
            if (templateDtoEntityMap != null) {
                templateDtoEntityMap.forEach((k, v) -> {
                    toCheck.add(k);
                    String entityCacheKey = k.getEntityId() + "_" + k.getEntityRange();
                    if (!entityRangeCache.containsKey(entityCacheKey)) {
                        entityRangeCache.put(entityCacheKey, v);
                    }
                });
            }
            try (DataSet dataSet = queryHasApproveReportProcessList(sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long templateId = next.getLong("ftemplate");
                    Long entityId = next.getLong("fentity");
                    boolean allChecked = ReportProcessUtil.checkTemplateEntityDto(templateId, entityId, toCheck, templateEntityDtosWithApproveBill, entityRangeCache);
                    // break ends only this request's row loop, and later requests are still
                    // queried. With quickReturn, each later request stops after its first row,
                    // because the shared result set is already non-empty.
                    if (allChecked || (quickReturn && templateEntityDtosWithApproveBill.size() > 0)) {
                        break;
                    }
                }
            }
        }
        return templateEntityDtosWithApproveBill;
    }

    /**
     * Returns null, not an empty data set, when there are no schemes, so callers must check for
     * null. Only template-org rows whose type is '0' or a single space are read.
     */
    private DataSet queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        if (CollectionUtils.isEmpty(schemeIdSet)) {
            return null;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fschemeid, ftemplateid, forgid, forgrange from t_eb_templateorg where (ftemplatetype = '0' or ftemplatetype = ' ') and ");
        sqlBuilder.appendIn("fschemeid", schemeIdSet.toArray());
        return DB.queryDataSet("queryTemplateOrg", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Finds the model's report schemes that use the given org view. No match yields an empty set.
     */
    public Set<Long> querySchemeIdSetByOrgViewId(Long modelId, Long orgViewId) {
        Set<Long> result = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("orgview.id", "=", orgViewId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme",
                "id",
                filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return result;
        }
        return query.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Groups the (period, data type, version) triples of assignments by scheme id. A scheme
     * assigned twice gets two triples.
     */
    public Map<Long, List<Triple<Long, Long, Long>>> querySchemeAssignBySchemeId(Set<Long> schemeIdSet) {
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        Map<Long, List<Triple<Long, Long, Long>>> result = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign",
                "scheme.id, year.id, datatype.id, version.id", filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return result;
        }
        for (DynamicObject dynamicObject : query) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            List<Triple<Long, Long, Long>> triples = result.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Triple<Long, Long, Long> of = Triple.of(periodId, dataTypeId, versionId);
            triples.add(of);
        }
        return result;
    }

    /**
     * Same grouping as querySchemeAssignBySchemeId, over every assignment of the model.
     */
    public Map<Long, List<Triple<Long, Long, Long>>> querySchemeAssignByModelId(Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        Map<Long, List<Triple<Long, Long, Long>>> result = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign",
                "scheme.id, year.id, datatype.id, version.id", filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return result;
        }
        for (DynamicObject dynamicObject : query) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            List<Triple<Long, Long, Long>> triples = result.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Triple<Long, Long, Long> of = Triple.of(periodId, dataTypeId, versionId);
            triples.add(of);
        }
        return result;
    }

    /**
     * Returns true as soon as an assignment in the model uses a scheme on this view. Otherwise any
     * task process on the view counts, and that second query is not limited to the model.
     */
    public boolean checkEntityViewIsBeAssigned(Long modelId, Long entityViewId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scheme.orgview", "=", entityViewId);

        DynamicObjectCollection schemeList = QueryServiceHelper.query("eb_schemeassign",
                "id", filter.toArray());
        if (CollectionUtils.isNotEmpty(schemeList)) {
            return true;
        }

        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess",
                "id", new QFilter("orgview", "=", entityViewId).toArray());
        return CollectionUtils.isNotEmpty(query);
    }

    /**
     * 通过方案分配来创建报表进度
     */
    public void createReportProcessBySchemeAssign(Long modelId, Set<Long> schemeAssignIdSet) {
        // Loads the assignments, gathers each scheme's template-org rows and checks that every
        // scheme has enabled members. It then builds one save request per assignment and scheme
        // and saves them through saveReportProcess under the model lock. The config passed along
        // carries, for each template, the ids of the enabled members reached.
        DynamicObjectCollection schemeAssignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, scheme.name, scheme.orgview, year, version, datatype",
                new QFilter[]{new QFilter("id", "in", schemeAssignIdSet)});

        // 方案ID，组织视图ID
        Map<Long, Long> schemeViewMap = new HashMap<>(16);
        // Maps assignment id to scheme ids. Each row adds its single scheme.
        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);
        // 方案分配ID，年份ID，数据类型ID，版本ID
        Map<Long, Triple<Long, Long, Long>> assignPdvMap = new HashMap<>(16);
        Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            // scheme中维护的orgView
            long orgViewId = dynamicObject.getLong("scheme.orgview");
            long assignId = dynamicObject.getLong("id");
            long periodId = dynamicObject.getLong("year");
            long versionId = dynamicObject.getLong("version");
            long dataTypeId = dynamicObject.getLong("datatype");

            // Triple order is period, data type, version, matching the BaseRptProcessRequest
            // constructor arguments used later.
            assignPdvMap.put(assignId, Triple.of(periodId, dataTypeId, versionId));
            schemeViewMap.put(scheme, orgViewId);
            Set<Long> longs = schemeAssignMap.computeIfAbsent(assignId, t -> new HashSet<>(16));
            longs.add(scheme);
            schemeDynamicObjectMap.put(scheme, dynamicObject);
        }
        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityDtoListMap = new HashMap<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // try-with-resources accepts the null that queryTemplateOrgRecord returns when there are
        // no schemes, and the loop condition guards against it.
        try (DataSet dataSet = queryTemplateOrgRecord(schemeViewMap.keySet())) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateid = next.getLong("ftemplateid");
                Long orgid = next.getLong("forgid");
                Long schemeid = next.getLong("fschemeid");
                Integer orgrange = next.getInteger("forgrange");
                Long viewId = schemeViewMap.get(schemeid);
                // Rows lacking a template, an org or a scheme view are skipped, so they are
                // neither validated nor saved.
                if (IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) {
                    continue;
                }
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
                List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityDtoListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(16));
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        //校验 start
        Map<Long, Set<Long>> templateOrgIds = new LinkedHashMap<>();
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : schemeTemplateEntityDtoListMap.entrySet()) {
            Long schemeId = entry.getKey();
            Long viewId = schemeViewMap.get(schemeId);
            List<TemplateEntityDto> shcemeEntityList = entry.getValue();
            // Messages gathered for a scheme are raised only when that scheme ends up with no
            // enabled member. Otherwise they are discarded.
            List<String> msgs = new ArrayList<>(shcemeEntityList.size());
            Set<Member> memberSet = new LinkedHashSet<>();
            for (TemplateEntityDto templateEntityDto : shcemeEntityList) {
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, viewId, templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                if (members.isEmpty()) {
                    // Looks the entity up without a view only to name it in the message. An
                    // unknown entity adds no message.
                    Member member = modelCache.getMember("Entity", templateEntityDto.getEntityId());
                    kd.epm.eb.common.enums.RangeEnum range = kd.epm.eb.common.enums.RangeEnum.getRangeByVal(templateEntityDto.getEntityRange().intValue());
                    if (member != null) {
                        msgs.add(ResManager.loadResFormat("\"%1\"组织\"%2\"没有启用的成员", "ReportSchemeAssignPlugin_39", "epm-eb-formplugin",
                                new Object[]{member.getName(), range.getName()}));
                    }
                }
                // Created even when members is empty, so every validated template appears in the
                // map. Ids for the same template merge across schemes.
                Set<Long> children = templateOrgIds.computeIfAbsent(templateEntityDto.getTemplateId(), f -> Sets.newLinkedHashSet());
                for (Member member : members) {
                    // Disabled members count neither toward validation nor toward templateOrgIds.
                    if (!member.isDisable()) {
                        memberSet.add(member);
                        children.add(member.getId());
                    }
                }
            }
            if (CollectionUtils.isEmpty(memberSet)) {
                msgs.add(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。",
                        "ReportSchemeAssignPlugin_24", "epm-eb-formplugin", new Object[]{schemeDynamicObjectMap.get(schemeId).getString("scheme.name")}));
                // The first scheme with no enabled member aborts the whole call before anything is
                // saved.
                throw new KDBizException(StringUtils.join(msgs, ','));
            }
        }
        //校验 end

        List<BaseRptProcessRequest> saveRptProcessRequestList = new ArrayList<>(16);
        for (Map.Entry<Long, Triple<Long, Long, Long>> entry : assignPdvMap.entrySet()) {
            Long assignId = entry.getKey();
            Triple<Long, Long, Long> pdv = entry.getValue();
            Set<Long> schemeIdSet = schemeAssignMap.get(assignId);
            for (Long schemeId : schemeIdSet) {
                Long viewId = schemeViewMap.get(schemeId);
                List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityDtoListMap.get(schemeId);
                // A scheme whose template-org rows were all skipped produces no request.
                if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                    continue;
                }
                // modelId, viewId, periodId, dataTypeId, versionId, list
                BaseRptProcessRequest saveRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, pdv.getLeft(), pdv.getMiddle(), pdv.getRight(), templateEntityDtoList);
                saveRptProcessRequestList.add(saveRptProcessRequest);
            }
        }
        // A fresh config for each call. saveReportProcess clears it when it finishes.
        ReportProcessConfig config = new ReportProcessConfig();
        config.setTemplateOrgIds(templateOrgIds);
        saveReportProcess(saveRptProcessRequestList, modelId, config);
    }

    /**
     * Builds one deletion request per pdv triple, each holding a template-entity pair for every
     * entry of needUnAllocate. Example: two pdv triples and three entries give two requests with
     * three pairs each. An empty input returns an empty list.
     */
    public List<BaseRptProcessRequest> createDeleteRptProcessRequest(Long viewId, Long modelId, List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> needUnAllocate) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(pdvTripleList) || CollectionUtils.isEmpty(needUnAllocate)) {
            return result;
        }
        List<BaseRptProcessRequest> deleteRptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();
            List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
            for (Triple<Long, Long, Integer> triple : needUnAllocate) {
                Long templateId = triple.getLeft();
                Long entityId = triple.getMiddle();
                Integer entityRange = triple.getRight();
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId, entityRange);
                templateEntityDtos.add(templateEntityDto);
            }
            // modelId, viewId, periodId, dataTypeId, versionId, list
            BaseRptProcessRequest deleteRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, periodId, dataTypeId, versionId, templateEntityDtos);
            deleteRptProcessRequests.add(deleteRptProcessRequest);
        }
        return deleteRptProcessRequests;
    }

    /**
     * Reads the chosen fields of records by id. selectFields is a field list passed through as
     * given.
     */
    public DynamicObjectCollection queryReportProcessDynamicList(Collection<Long> ids, String selectFields) {
        return QueryServiceHelper.query("eb_reportprocess", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Maps entity id to the templates that have a record in the slice, with optional entity,
     * template and status filters. A one-element set is bound with = instead of IN.
     */
    public Map<Long, Set<Long>> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set<Long> entityIdSet, Set<Long> templateIdSet, Set<String> rptFilterStatus) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, ftemplate from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, new Object[]{modelId, periodId, dataTypeId, versionId});
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            if (entityIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(entityIdSet);
                sqlBuilder.append(" and fentity = ?", new Object[]{temp.get(0)});
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                sqlBuilder.append(" and ftemplate = ?", new Object[]{temp.get(0)});
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(rptFilterStatus)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fstatus ", rptFilterStatus.toArray());
        }

        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" + sqlBuilder + "," + dataSet.hasNext());
            for (Row row : dataSet) {
                // Groups by entity. Example: an entity with records on templates T1 and T2 maps to
                // the set of T1 and T2.
                final Set<Long> fentity = result.computeIfAbsent(row.getLong("fentity"), t -> new HashSet<>(16));
                fentity.add(row.getLong("ftemplate"));
            }
        }
        return result;
    }

    /**
     * Same filters as getReportProcessMap, without the status filter, returning full records
     * grouped by entity.
     */
    public Map<Long, List<ReportProcess>> getReportProcessListMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, Set<Long> entityIdSet, Set<Long> templateIdSet) {
        Map<Long, List<ReportProcess>> result = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, "+
        "fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill "+
        "from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, new Object[]{modelId, periodId, dataTypeId, versionId});
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            if (entityIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(entityIdSet);
                sqlBuilder.append(" and fentity = ?", new Object[]{temp.get(0)});
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                sqlBuilder.append(" and ftemplate = ?", new Object[]{temp.get(0)});
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            }
        }
        // One ObjectCache instance is shared by all rows built from this query.
        ObjectCache objectCache = new ObjectCache();
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" + sqlBuilder + "," + dataSet.hasNext());
            for (Row row : dataSet) {
                final List<ReportProcess> reportProcesses = result.computeIfAbsent(row.getLong("fentity"), t -> new ArrayList<>(16));
                reportProcesses.add(ReportProcess.createProcessFromDataSetRow(row, objectCache));
            }
        }
        return result;
    }
}
