/*
 * Finds which task processes and calculation-scheme assignments refer to given report process
 * instances, and checks or filters instances by whether their template and entity pair is also
 * used elsewhere. getReportProcessQuote loads the instances and indexes them by their dimension
 * combination. It then rebuilds that combination from each matching eb_taskprocess row, and from
 * each scheme assignment expanded through its template-org rows, and records a quote on every hit.
 * filterReportProcessByProcessType and checkSchemeOrTaskHasProcessQuote work with
 * "templateId_entityId" strings instead. They build these from eb_reportprocess and compare them
 * with strings built from eb_taskprocess rows or from eb_templateorg rows expanded through the
 * model member cache. The class is a stateless singleton, so every call works only on its own
 * local collections.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 根据实例ID，获取引用它的业务信息。
 */
public class ReportProcessQuoteService {

    /**
     * Used only to note that a filter request matched no stored report process.
     */
    private static final Log log = LogFactory.getLog(ReportProcessQuoteService.class);


    /**
     * Created eagerly; the class holds no mutable fields, so this one instance can be shared by
     * all callers.
     */
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private ReportProcessQuoteService() {
    }


    /**
     * Returns quotes grouped under TASK and REPORT. A key is present only when at least one match
     * was found. An empty id set, an empty model id or ids that match no stored instance all give
     * an empty map.
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIdSet, Long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportProcessIdSet)) {
            return result;
        }

        if (IDUtils.isEmptyLong(modelId)) {
            return result;
        }

        // 1、 根据报表实例获取分别所有的 scheme（表计算方案）和task（补提数任务）的维度
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIdSet);
        if (reportProcessList.isEmpty()) {
            return result;
        }

        // The distinct dimension ids of all instances narrow the two bulk queries below; each set
        // is sized to the instance count.
        Set<Long> templateIds = new HashSet<>(reportProcessList.size());
        Set<Long> periodIds = new HashSet<>(reportProcessList.size());
        Set<Long> datatypeIds = new HashSet<>(reportProcessList.size());
        Set<Long> versionIds = new HashSet<>(reportProcessList.size());
        reportProcessList.forEach(e->{
            templateIds.add(e.getTemplateId());
            periodIds.add(e.getPeriodId());
            datatypeIds.add(e.getDataTypeId());
            versionIds.add(e.getVersionId());
        });



        // The later lookups find an instance only when the key built from a task or scheme row
        // equals a key of this map.
        Map<ReportProcess, ReportProcess> reportProcessMap = ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        // Each dimension is filtered by its own IN list, so rows may pair a period, data type and
        // version that no single instance has. The exact-combination lookup below discards those
        // rows.
        QFilter filter = new QFilter("template.model.id", QCP.equals, modelId);
        filter.and(new QFilter("task.tasklist.year.id", QCP.in, periodIds));
        filter.and(new QFilter("task.tasklist.datatype.id", QCP.in, datatypeIds));
        filter.and(new QFilter("task.tasklist.version.id", QCP.in, versionIds));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess",
                "id," +
                        "task.id," +
                        "task.tasklist.year.id," +
                        "task.tasklist.datatype.id," +
                        "task.tasklist.version.id," +
                        "org.id," +
                        "orgview.id," +
                        "template.id," +
                        "task.tasklist.id", filter.toArray());

        // A single key object is reused for every row and is only used for lookups, never stored,
        // which saves an allocation per row.
        ReportProcess reportProcessKey=null;
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject:query) {
                long periodId=dynamicObject.getLong("task.tasklist.year.id");
                long dataTypeId=dynamicObject.getLong("task.tasklist.datatype.id");
                long versionId=dynamicObject.getLong("task.tasklist.version.id");
                long orgId=dynamicObject.getLong("org.id");
                long orgViewId=dynamicObject.getLong("orgview.id");
                long templateId=dynamicObject.getLong("template.id");
                long taskListId=dynamicObject.getLong("task.tasklist.id");
                long taskIdLong=dynamicObject.getLong("task.id");
                long taskProcessId= dynamicObject.getLong("id");
                if (reportProcessKey==null) {
                     reportProcessKey = new ReportProcess(
                            modelId,
                            orgViewId,
                            templateId,
                            orgId,
                            periodId,
                            dataTypeId,
                            versionId);
                }else {
                    // The cached report key is cleared so it does not carry the previous row's
                    // value into the lookup.
                    reportProcessKey.setReportKey(null);
                    reportProcessKey.setTemplateId(templateId);
                    reportProcessKey.setEntityId(orgId);
                    reportProcessKey.setPeriodId(periodId);
                    reportProcessKey.setDataTypeId(dataTypeId);
                    reportProcessKey.setVersionId(versionId);
                }


                // On a hit, the id comes from the stored instance and not from the reused key, so
                // the quote does not change when the key is overwritten for the next row.
                if (reportProcessMap.containsKey(reportProcessKey)){
                    ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                    // The TASK entry is created only on the first match, which keeps the key
                    // absent when nothing matches.
                    Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.TASK, t -> new HashSet<>(16));
                    ReportProcessQuote reportProcessQuote  = new ReportProcessQuote(ProcessTypeEnum.TASK
                            , reportProcess.getId(),taskListId, taskProcessId ,orgViewId);
                    // For TASK quotes this field holds the task id; for REPORT quotes it holds the
                    // scheme id.
                    reportProcessQuote.setReportOrTaskIdLong(taskIdLong);
                    sourceSet.add(reportProcessQuote);
                }
            }
        }
        // Applies the same per-dimension IN narrowing as the task query; assignments whose
        // applyscope is "2" are skipped.
        QFilter schemeAssignFilter = new QFilter("model", QCP.equals, modelId);
        schemeAssignFilter.and("applyscope", QCP.not_equals, "2");
        schemeAssignFilter.and("year.id", QCP.in, periodIds);
        schemeAssignFilter.and("datatype.id", QCP.in, datatypeIds);
        schemeAssignFilter.and("version.id", QCP.in, versionIds);
        DynamicObjectCollection schemeAssignQuery = QueryServiceHelper.query("eb_schemeassign",
                "id," +
                        "scheme.id," +
                        "scheme.orgview.id," +
                        "year.id," +
                        "datatype.id," +
                        "version.id", schemeAssignFilter.toArray());

        // Returning here keeps any TASK quotes already gathered above.
        if (CollectionUtils.isEmpty(schemeAssignQuery)) {
            return result;
        }

        // For each scheme, one array per assignment in the order {period, datatype, version,
        // assignId}. Indexes 0 to 2 feed the expansion request, and index 3 becomes the quote's
        // assignment id.
        Map<Long, List<Long[]>> schemePdvMap = new HashMap<>(16);
        for (DynamicObject dynamicObject:schemeAssignQuery) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId=dynamicObject.getLong("year.id");
            long dataTypeId=dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            long schemeAssignId = dynamicObject.getLong("id");
            List<Long[]> listIDs = schemePdvMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Long[] ids = {periodId, dataTypeId, versionId,schemeAssignId};
            listIDs.add(ids);
        }


        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityListMap = new HashMap<>(16);
        // Rows with templatetype "1" are excluded. Templates are limited to those of the input
        // instances, so each expansion yields only combinations that could match.
        QFilter templateOrgFilter = new QFilter("templatetype", QCP.not_equals, "1");
        templateOrgFilter.and("scheme", QCP.in, schemePdvMap.keySet());
        templateOrgFilter.and("template.id", QCP.in, templateIds);
        DynamicObjectCollection templateOrg = QueryServiceHelper.query("eb_templateorg",
                "scheme.id," +
                        "scheme.orgview.id,"+
                        "template.id," +
                        "org.id,"+
                        "orgrange",
                templateOrgFilter.toArray());

        // The org view is read from the scheme itself, so several rows of one scheme put the same
        // value.
        Map<Long,Long> schemeViewIdMap=new HashMap<>(16);
        for (DynamicObject dynamicObject:templateOrg) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long templateId = dynamicObject.getLong("template.id");
            long orgId = dynamicObject.getLong("org.id");
            Integer orgrange = dynamicObject.getInt("orgrange");
            Long orgViewId = dynamicObject.getLong("scheme.orgview.id");
            schemeViewIdMap.put(schemeId,orgViewId);
            // The raw orgrange code is passed on; createReportProcessList is responsible for
            // expanding it into entities.
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);

            List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityListMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);
        }
        // Every assignment of a scheme is expanded on its own, using that assignment's period,
        // datatype and version with the scheme's shared template-entity list.
        for (Map.Entry<Long, List<Long[]>> entry : schemePdvMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Long[]> value = entry.getValue();
            for (Long[] ids:value) {
                List<TemplateEntityDto> templateEntityDtos = schemeTemplateEntityListMap.get(schemeId);
                // A scheme with no template-org row left after the filter produces no REPORT
                // quotes.
                if (CollectionUtils.isNotEmpty(templateEntityDtos)) {
                    BaseRptProcessRequest baseRptProcessRequest  = new BaseRptProcessRequest(modelId, schemeViewIdMap.get(schemeId), ids[0], ids[1], ids[2], templateEntityDtos);
                    baseRptProcessRequest.setHasDisableEntity(true);
                    List<ReportProcess> combinationReportProcessList =
                            ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest,null);

                    for (ReportProcess reportProcess:combinationReportProcessList) {
                        // Compares the combination view of the generated process, because that is
                        // the form of the keys in reportProcessMap.
                        ReportProcess reportProcessCombination = reportProcess.getReportProcessCombination();
                        if (reportProcessMap.containsKey(reportProcessCombination)) {
                            ReportProcess quotedReportProcess = reportProcessMap.get(reportProcessCombination);
                            // Like TASK, the REPORT entry appears only once there is a match.
                            Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.REPORT, t -> new HashSet<>(16));
                            ReportProcessQuote reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.REPORT
                                    , quotedReportProcess.getId(),schemeId, ids[3], schemeViewIdMap.get(schemeId));
                            reportProcessQuote.setReportOrTaskIdLong(schemeId);
                            sourceSet.add(reportProcessQuote);
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Wraps the single id in a set and delegates, so the result has the same shape and the same
     * empty-input behaviour.
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, Long modelId) {
        Set<Long> param = new HashSet<>(4);
        param.add(reportProcessId);
        return getReportProcessQuote(param, modelId);
    }


    /**
     * 过滤出 模板+实体 与执行过程引用相同的报表实例
     */
    public Set<Long> filterReportProcessByProcessType(Set<Long> reportProcessIdSet, ProcessTypeEnum processTypeEnum, Long modelId) {
        // Returns the ids whose template and entity pair also occurs in a task process (TASK) or
        // in a scheme's expanded template-org range (REPORT). An empty set is returned for any
        // empty argument.
        if (CollectionUtils.isEmpty(reportProcessIdSet) || processTypeEnum == null || IDUtils.isEmptyLong(modelId)) {
            return new HashSet<>(16);
        }
        int reportProcessSize = reportProcessIdSet.size();
        // All ids go into one IN condition, so a set larger than the configured IN limit is
        // rejected with a localized business exception instead of being queried.
        int inMaxSize = HugeInConfig.inMaxSize();
        if (reportProcessSize > inMaxSize){
            throw new KDBizException(
                    ResManager.loadResFormat("需要过滤的报表实例个数%1超过in参数限制%2，请确认。",
                            "ReportProcessQuoteService_0", "epm-eb-common",
                            reportProcessSize, inMaxSize));
        }


        //需要过滤的报表实例
        Set<Long> filterReportProcessSet = new HashSet<>(reportProcessSize);
        // 1. 获取所有 templateId 和 orgId，并建立映射关系
        QFBuilder builder = new QFBuilder();
        // A single builder is reused for the key strings and reset at the start of each row.
        StringBuilder stringBuilder = new StringBuilder();
        Set<Long> templateIdSet = new HashSet<>(reportProcessSize);
        // Groups instance ids by key; for example, instances 1 and 2 with template 10 and entity
        // 20 both land under "10_20".
        Map<String,Set<Long>> reportProcessTemEntStrMap = new HashMap<>(reportProcessSize);
        builder.add("id",QCP.in,reportProcessIdSet);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessByIds",
                "eb_reportprocess", "id,template,entity", builder.toArrays(), null)) {
            // The null check also covers a query that returns no dataset.
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                Long templateId = row.getLong("template");
                templateIdSet.add(templateId);
                String temEntStr = stringBuilder.append(templateId).append("_").append(row.getLong("entity")).toString();
                Set<Long> temEntStrSet = reportProcessTemEntStrMap.computeIfAbsent(temEntStr,f -> new HashSet<>(16));
                temEntStrSet.add(row.getLong("id"));
            }
        }

        // No rows means none of the ids exist in eb_reportprocess, so nothing can be kept.
        if (CollectionUtils.isEmpty(templateIdSet)) {
            log.info("templateIdSet is empty");
            return filterReportProcessSet;
        }

        Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
        // 2. 根据类型判断是否存在 templateId_orgId 相同的执行过程或者报表实例
        if (ProcessTypeEnum.REPORT == processTypeEnum){
            // Passes no scheme, dimension or template limit, so every scheme assignment of the
            // model contributes its pairs.
            getExistTemEntStrSetByReport(modelId, existTemEntStrSet, null, null,null);
        }else if (ProcessTypeEnum.TASK == processTypeEnum) {
            // The task side is limited by template only, with no model or dimension condition.
            getExistTemEntStrSetByTask(templateIdSet,existTemEntStrSet);
        }

        // For a process type other than REPORT or TASK the existing-pair set stays empty, so the
        // result is empty.
        for (Map.Entry<String, Set<Long>> entry : reportProcessTemEntStrMap.entrySet()) {
            String tmpEntStr = entry.getKey();
            // Matching is by whole key; in the example above, a task row with template 10 and org
            // 20 keeps both ids 1 and 2.
            if (existTemEntStrSet.contains(tmpEntStr)) {
                filterReportProcessSet.addAll(entry.getValue());
            }
        }
        return filterReportProcessSet;
    }

    /**
     * Adds a "template_org" string for each eb_taskprocess row whose template is in the given set,
     * writing into the caller's set. It does nothing on an empty template set or a null target.
     */
    private void getExistTemEntStrSetByTask(Set<Long> templateIdSet, Set<String> existTemEntStrSet) {
        if (CollectionUtils.isEmpty(templateIdSet) || existTemEntStrSet == null) {
            return;
        }
        QFBuilder builder;
        builder = new QFBuilder();
        builder.add("template",QCP.in,templateIdSet);
        StringBuilder stringBuilder = new StringBuilder();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTaskProcessByTemplateIds",
                "eb_taskprocess", "template,org", builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_")
                        .append(row.getLong("org")).toString());
            }
        }
    }

    /**
     * Adds a "templateId_orgId" string for every org covered by the template-org rows of the
     * model's assigned schemes. The schemes can be narrowed by one scheme id, by datatype, version
     * and year values keyed by SysDimensionEnum numbers, and by a template set; each null argument
     * means no narrowing.
     */
    private void getExistTemEntStrSetByReport(Long modelId, Set<String> existTemEntStrSet
            , Long sourceId, Map<String,Long> periodVersionDataTypeMap, Set<Long> templateIdSet) {
        if (IDUtils.isEmptyLong(modelId) || existTemEntStrSet == null) {
            return;
        }


        QFBuilder builder = new QFBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        builder.add("model",QCP.equals,modelId);
        if (IDUtils.isNotEmptyLong(sourceId)) {
            builder.add("scheme",QCP.equals,sourceId);
        }

        if (periodVersionDataTypeMap != null){
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.DataType.getNumber())){
                builder.add("datatype",QCP.equals,periodVersionDataTypeMap.get(SysDimensionEnum.DataType.getNumber()));
            }
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.Version.getNumber())){
                builder.add("version",QCP.equals,periodVersionDataTypeMap.get(SysDimensionEnum.Version.getNumber()));
            }
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())){
                builder.add("year",QCP.equals,periodVersionDataTypeMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            }
        }

        // The set feeds the template-org filter, and the map supplies each scheme's org view for
        // the member cache lookups.
        Set<Long> assignSchemeSet = new HashSet<>(16);
        Map<Long,Long> schemeOrgViewIdMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("querySchemeAssignByModelId",
                "eb_schemeassign", "scheme,scheme.orgview", builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                assignSchemeSet.add(row.getLong("scheme"));
                schemeOrgViewIdMap.put(row.getLong("scheme"),row.getLong("scheme.orgview"));
            }
        }
        // Without an assigned scheme there are no template-org rows to expand.
        if (CollectionUtils.isEmpty(assignSchemeSet)) {
            return;
        }

        // The builder is reused; clearing it drops the model and dimension conditions, which do
        // not apply to eb_templateorg.
        builder.clear();
        builder.add("scheme",QCP.in,assignSchemeSet);
        if(CollectionUtils.isNotEmpty(templateIdSet)){
            builder.add("template",QCP.in,templateIdSet);
        }
        // Caches expanded org ids under "org_orgview_range" so that each member and range pair
        // hits the cache only once; for example, org 20, view 5 and range 1 give "20_5_1".
        Map<String,List<Long>> orgRangeMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 2.1 按方案查询模板组织分配，按组织范围展开为 templateId_orgId
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryRptTemplateOrgBySchemeIds",
                "eb_templateorg", "scheme,template,org,orgrange", builder.toArrays(), null)) {
            String entityNumber = SysDimensionEnum.Entity.getNumber();
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                Long memberOrgId = row.getLong("org");
                Long orgView = schemeOrgViewIdMap.get(row.getLong("scheme"));
                String orgRange = row.getString("orgrange");
                String orgRangeKey = stringBuilder.append(memberOrgId).append("_").append(orgView).append("_").append(orgRange).toString();
                List<Long> orgList = null;
                if (orgRangeMap.containsKey(orgRangeKey)) {
                    orgList = orgRangeMap.get(orgRangeKey);
                }else {
                    // Looks up the member by id within the scheme's org view; a row whose member
                    // is not found is skipped.
                    Member member = modelCacheHelper.getMember(entityNumber, orgView, memberOrgId);
                    if (member == null) {
                        continue;
                    }

                    // Expands by member number using the numeric range code; Integer.parseInt
                    // throws NumberFormatException for a non-numeric orgrange.
                    List<Member> members = modelCacheHelper.getMember(entityNumber, orgView,member.getNumber(), Integer.parseInt(orgRange));
                    if (CollectionUtils.isEmpty(members)) {
                        continue;
                    }
                    orgList = members.stream().map(BaseCache::getId).collect(Collectors.toList());
                    // Only non-empty expansions are cached, so a failed expansion is retried when
                    // another row has the same key.
                    orgRangeMap.put(orgRangeKey,orgList);
                }

                if (CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
                for(Long orgId : orgList){
                    // Reset again because the builder still holds the range key or the previous
                    // org's string.
                    stringBuilder.setLength(0);
                    existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_").append(orgId).toString());
                }
            }
        }
    }


    /**
     * 按照方案或任务为维度，验证外部的过程是否存在引用。
     * @param reportProcessIdSet 报表实例id集合
     * @param processTypeEnum 过程类型  >>>REPORT:表计算方案，TASK：补提数任务
     * @param modelId 模型id
     * @param sourceId 根据报表过程类型的不同，则是需要从不同的表 (补提数任务表或者表计算方案分配表)根据查出来。
     *
     * @return 方案或任务为维度，是否存在 引用 传入的报表实例的过程。
     */
    public boolean checkSchemeOrTaskHasProcessQuote(Set<Long> reportProcessIdSet, ProcessTypeEnum processTypeEnum, Long modelId, Long sourceId) {
        // Returns true only when at least one given instance's template and entity pair is also
        // produced by the source scheme (REPORT) or by the task list (TASK). Any empty argument
        // gives false.
        if (CollectionUtils.isEmpty(reportProcessIdSet) || processTypeEnum == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(sourceId)) {
            return false;
        }
        int reportProcessSize = reportProcessIdSet.size();
        int inMaxSize = HugeInConfig.inMaxSize();
        if (reportProcessSize > inMaxSize){
            throw new KDBizException(
                    ResManager.loadResFormat("需要过滤的报表实例个数%1超过in参数限制%2，请确认。",
                            "ReportProcessQuoteService_0", "epm-eb-common",
                            reportProcessSize, inMaxSize));
        }
        // Filled by checkProcessIsInTable with template-to-entities pairs, the pair strings and
        // the ids found.
        Map<Long,Set<Long>> templateEntityMap = new HashMap<>(reportProcessSize);
        Set<String> reportProcessTemEntStrSet = new HashSet<>(reportProcessSize);
        // 1. 获取所有 templateId 和 orgId，并建立映射关系
        Set<Long> inTableProcessId = new HashSet<>(reportProcessIdSet.size());
        // Receives datatype, version and period from the first loaded instance row only.
        Map<String,Long> periodVersionDataTypeMap = new HashMap<>(3);
        if (ProcessTypeEnum.REPORT == processTypeEnum){
            // For REPORT, sourceId is a scheme id; a scheme with no assignment cannot quote
            // anything.
            QFilter qFilter = new QFilter("scheme", QCP.equals, sourceId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return false;
            }
            if(!checkProcessIsInTable(reportProcessIdSet, templateEntityMap, reportProcessTemEntStrSet, inTableProcessId, periodVersionDataTypeMap)){
                return false;
            }
            // 2. 根据类型判断是否存在 templateId_orgId 相同的执行过程或者报表实例
            Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
            // The first instance's dimensions and the instances' templates narrow the scheme
            // expansion to relevant pairs.
            getExistTemEntStrSetByReport(modelId,existTemEntStrSet,sourceId,periodVersionDataTypeMap,templateEntityMap.keySet());
            // Intersects the two key sets in place; any remaining pair means the scheme covers one
            // of the instances.
            reportProcessTemEntStrSet.retainAll(existTemEntStrSet);
            return CollectionUtils.isNotEmpty(reportProcessTemEntStrSet);

        }else if (ProcessTypeEnum.TASK == processTypeEnum) {
            // For TASK, sourceId is a task list id; this filter first checks that the list has a
            // task process in the model.
            QFilter filter = new QFilter("template.model.id", QCP.equals, modelId);
            filter.and(new QFilter("task.tasklist", QCP.equals, sourceId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_taskprocess", "id", new QFilter[]{filter});
            if (dynamicObject == null) {
                return false;
            }
            if(!checkProcessIsInTable(reportProcessIdSet, templateEntityMap, reportProcessTemEntStrSet, inTableProcessId, periodVersionDataTypeMap)) {
                return false;
            }
            QFBuilder builder;
            builder = new QFBuilder();
            builder.add("template",QCP.in,templateEntityMap.keySet());
            // Templates and orgs are filtered independently, so a template may come back paired
            // with another template's org; the exact-string retainAll below drops such pairs.
            builder.add("org",QCP.in,templateEntityMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet()));
            // The model and task-list conditions already in this filter are kept, and the first
            // instance's period, datatype and version are added before it joins the builder.
            filter.and(new QFilter("task.tasklist.year.id", QCP.equals
                    , periodVersionDataTypeMap.get(SysDimensionEnum.BudgetPeriod.getNumber())));
            filter.and(new QFilter("task.tasklist.datatype.id", QCP.equals
                    , periodVersionDataTypeMap.get(SysDimensionEnum.DataType.getNumber())));
            filter.and(new QFilter("task.tasklist.version.id", QCP.equals
                    , periodVersionDataTypeMap.get(SysDimensionEnum.Version.getNumber())));
            builder.add(filter);
            Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTaskProcessByTemplateIds",
                    "eb_taskprocess", "template,org", builder.toArrays(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // Plain concatenation gives the same "template_org" format as the builder used
                    // elsewhere, so the strings compare equal.
                    existTemEntStrSet.add(row.getLong("template")+"_"+row.getLong("org"));
                }
            }
            // No task process for these templates and orgs means there is nothing to intersect.
            if (CollectionUtils.isEmpty(existTemEntStrSet)) {
                return  false;
            }
            reportProcessTemEntStrSet.retainAll(existTemEntStrSet);
            return CollectionUtils.isNotEmpty(reportProcessTemEntStrSet);
        }
        // Reached only for a process type other than REPORT or TASK.
        return false;
    }

    /**
     * Loads the given instances and fills the caller's collections. The dimension map is filled
     * only while it is empty. Returns false when none of the ids exist, which lets both branches
     * above stop early.
     */
    private boolean checkProcessIsInTable( Set<Long> reportProcessIdSet
            , Map<Long,Set<Long>> templateEntityMap, Set<String> reportProcessTemEntStrSet
            , Set<Long> inTableProcessId, Map<String, Long> periodVersionDataTypeMap) {
        QFBuilder builder = new QFBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        builder.add("id",QCP.in,reportProcessIdSet);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessByIds",
                "eb_reportprocess", "id,template,entity,datatype,version,period", builder.toArrays(), null)) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();

                // The size check means only the first row sets the dimensions; later rows with
                // other values leave them unchanged.
                if (periodVersionDataTypeMap != null && periodVersionDataTypeMap.size() ==0){
                    periodVersionDataTypeMap.put(SysDimensionEnum.DataType.getNumber(),row.getLong("datatype"));
                    periodVersionDataTypeMap.put(SysDimensionEnum.Version.getNumber(),row.getLong("version"));
                    periodVersionDataTypeMap.put(SysDimensionEnum.BudgetPeriod.getNumber(),row.getLong("period"));
                }
                Long templateId = row.getLong("template");
                templateEntityMap.computeIfAbsent(templateId, k -> new HashSet<>(16)).add(row.getLong("entity"));
                inTableProcessId.add(row.getLong("id"));
                reportProcessTemEntStrSet.add(stringBuilder.append(templateId).append("_").append(row.getLong("entity")).toString());
            }
        }
        // An empty id set after the load means no instance was found in eb_reportprocess.
        if (CollectionUtils.isEmpty(inTableProcessId)){
            return false;
        }
        return true;
    }
}
