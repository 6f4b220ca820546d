/*
 * Reads and writes report-process records in table t_eb_reportprocess on the "epm" route and turns
 * each row into a ReportProcess. Most reads build SQL with SqlBuilder, using "=" or IN lists, and
 * create one ObjectCache per query that every row conversion of that query shares. Other reads go
 * through QueryServiceHelper or ORM by entity field names. The batch read groups requests by
 * model, runs one broad query per model and then drops rows whose period/datatype/version key,
 * template and entity were not asked for together. Deletes, inserts and updates of more than
 * 200000 rows are split into chunks that run on EpmThreadPools.CommPools, and the caller waits on
 * a CountDownLatch. Status updates skip requests whose approve bill is a central approve bill.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Singleton: the private constructor leaves INSTANCE, returned by getInstance, as the only
 * instance. No field changes after class load, so callers share that one object.
 */
public class ReportProcessServiceImpl implements IReportProcessService {

    private static final Log log = LogFactory.getLog(ReportProcessServiceImpl.class);

    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    private ReportProcessServiceImpl() {
    }

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up one process by its full key of model, period, data type, version, template and
     * entity. Returns null when no row matches; when several match, only the first row the DataSet
     * yields is converted. Bound values are listed in where-clause order, not in the order of the
     * method parameters.
     */
    @Override
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? and ftemplate = ? and " +
                "fentity = ? ", modelId, periodId,dataTypeId,versionId, templateId,entityId);

        // try-with-resources closes the DataSet also on the early null return.
        try (DataSet ds = DB.queryDataSet("querySingleReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            if (ds == null || (!ds.hasNext())) {
                return null;
            }
            Row next = ds.next();
            return ReportProcess.createProcessFromDataSetRow(next,new ObjectCache());
        }
    }

    /**
     * Loads processes by primary id through the entity query service rather than raw SQL and
     * converts each DynamicObject with createProcessFromDynamicObjectV2. Ids with no row are
     * simply absent from the result, and the expected-size hint only sizes the list.
     */
    public List<ReportProcess> getReportProcess(Collection<Long> reportProcessIds) {
        List<ReportProcess> reportProcessList = Lists.newArrayListWithExpectedSize(reportProcessIds.size());
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_reportprocess",
                "id,template, entity, version,datatype, period, status, model,"
                        + "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                new QFBuilder("id", "in", reportProcessIds).toArrays());
        for (DynamicObject doj : dojs) {
            reportProcessList.add(ReportProcess.createProcessFromDynamicObjectV2(doj));
        }
        return reportProcessList;
    }

    /**
     * Returns raw eb_bgapplybill rows (id, org, year, version, datatype) for the given ids, with
     * no conversion to a domain type.
     */
    public DynamicObjectCollection getApplyBill(Collection<Long> ids){
        return QueryServiceHelper.query("eb_bgapplybill",
                "id,org,year,version,datatype", new QFBuilder("id", "in", ids).toArrays());
    }

    /**
     * Loads every process of a model, and all its rows share one ObjectCache during conversion.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = queryProcessByModel(modelId);
        ObjectCache objectCache = new ObjectCache();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next,objectCache));
        }
        return result;
    }

    /**
     * Same as the model-wide read, but when excludeNotEditedBoolean is Boolean.TRUE the query also
     * drops rows with status '0' and rows whose modifier is 0 or null. Null or FALSE behaves like
     * the one-argument form.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Boolean excludeNotEditedBoolean) {
        List<ReportProcess> result = new ArrayList<>(16);
        DataSet dataSet = queryProcessByModel(modelId, excludeNotEditedBoolean);
        ObjectCache objectCache = new ObjectCache();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next,objectCache));
        }
        return result;
    }

    /**
     * Filters on the exact period, data type and version of one model, then narrows by entity and
     * template only when those sets are non-empty. A null or empty set means no filter on that
     * column, not an empty result.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                    Set<Long> entityIdSet, Set<Long> templateIdSet) {
        List<ReportProcess> result = new LinkedList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, modelId, periodId,dataTypeId,versionId);

        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            // A single id is bound as "= ?", while two or more go through appendIn; both give the
            // same filter.
            if(entityIdSet.size() == 1){
                List<Long> temp = new ArrayList<>(entityIdSet);
                sqlBuilder.append(" and fentity = ?", temp.get(0));
            }else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if(templateIdSet.size() == 1){
                List<Long> temp = new ArrayList<>(templateIdSet);
                sqlBuilder.append(" and ftemplate = ?", temp.get(0));
            }else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            }
        }
        ObjectCache objectCache = new ObjectCache();
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            // hasNext is only evaluated for this log line and does not consume a row, so the loop
            // below still sees every row.
            log.info("getReportProcessListWithOtherMsg sqlBuilder:"+sqlBuilder+","+dataSet.hasNext());
            for (Row row : dataSet) {
                result.add(ReportProcess.createProcessFromDataSetRow(row,objectCache));
            }
        }
        return result;
    }

    /**
     * Reads processes by id in chunks of at most 100000 ids, one IN query per chunk, adding every
     * chunk's rows to one list. For example, 250000 ids give three queries of 100000, 100000 and
     * 50000 ids.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Set<Long> reportProcessIdSet) {
        List<List<Long>> partitionReportProcessIdListList = ListUtils.partition(new ArrayList<>(reportProcessIdSet), 100000);
        List<ReportProcess> result = new ArrayList<>(reportProcessIdSet.size());
        for (List<Long> reportProcessIdLongList : partitionReportProcessIdListList) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                    "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where ");
            // ListUtils.partition never yields an empty chunk, so the IN list right after "where"
            // always holds at least one id. An empty input set gives no chunks and no query.
            sqlBuilder.appendIn(" fid", reportProcessIdLongList.toArray());
            queryReportProcess(sqlBuilder, result);
        }
        return result;
    }

    /**
     * Runs an already built select and appends the converted rows to the caller's list. Each call
     * creates a fresh ObjectCache, so each id chunk has its own cache.
     */
    private void queryReportProcess(SqlBuilder sqlBuilder, List<ReportProcess> result) {
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder);
        ObjectCache objectCache = new ObjectCache();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add( ReportProcess.createProcessFromDataSetRow(next,objectCache));
        }
    }

    /**
     * Expands the entity and template sets into their cross product of TemplateEntityDto pairs;
     * for example, 2 entities and 3 templates give 6 pairs. It wraps the pairs with model, entity
     * view, period, data type and version into one BaseRptProcessRequest and passes its toList()
     * to the batch request read, which filters rows down to those pairs.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityViewId, Set<Long> entityIdSet,
                                                    Set<Long> templateIdSet, Long periodId, Long dataTypeId,
                                                    Long versionId) {
        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, entityViewId, periodId, dataTypeId, versionId, templateEntityDtoList);
        return getReportProcessList(baseRptProcessRequest.toList());
    }

    /**
     * Runs the batch request read and then ReportProcess.addOtherMessage on the whole result list.
     * A null or empty request list returns an empty list without either step.
     */
    @Override
    public List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> queryRptProcessRequests) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return result;
        }
        result = getReportProcessList(queryRptProcessRequests);
        log.info("getReportProcessListWithOtherMsg submit task:"+result.size());
        ReportProcess.addOtherMessage(result);
        return result;
    }

    /**
     * Queries eb_reportprocess with the caller's single QFilter. Joined fields such as template
     * number and name, entity number and name, submitter name and approve-bill number are
     * selected, and each DynamicObject goes through the one-argument createProcessFromDataSetRow.
     */
    public List<ReportProcess> getReportProcessDynamicList(QFilter qFilter) {
        List<ReportProcess> result = new LinkedList<>();
        String selectFields = "id, template.id, template.number, template.isReadOnly,template.name, entity.id, " +
                "entity.number, entity.name, version.id, datatype.id, period.id, status, model.id, submitdate, " +
                "submituser.id, submituser.name, submitentity.id, submitentity.name, creater.id, " +
                "createdate, modifier.id, modifydate, approvebill.id, approvebill.billno";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_reportprocess", selectFields, new QFilter[]{qFilter});
        dynamicObjectCollection.forEach(e ->{
            result.add(ReportProcess.createProcessFromDataSetRow(e));
        });
        return result;
    }

    /**
     * Batch read: requests are grouped by model id, and for each model the period, data type,
     * version, entity and template ids of all its requests are merged into one query. Merged IN
     * lists can match combinations no request asked for, such as template A from one request with
     * entity B from another. So each request's template-to-entity map is also kept under its
     * getPdvStr key, and the rows are checked against it afterwards.
     */
    @Override
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> queryRptProcessRequests) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return result;
        }
        // Grouping by model is needed because each query binds a single fmodel value.
        Map<Long, List<BaseRptProcessRequest>> queryRptProcessRequestsMap = new HashMap<>(16);
        for (BaseRptProcessRequest queryRptProcessRequest : queryRptProcessRequests) {
            List<BaseRptProcessRequest> baseRptProcessRequests = queryRptProcessRequestsMap.computeIfAbsent(queryRptProcessRequest.getModelId(), t -> new ArrayList<>(16));
            baseRptProcessRequests.add(queryRptProcessRequest);
        }

        for (Map.Entry<Long, List<BaseRptProcessRequest>> entry : queryRptProcessRequestsMap.entrySet()) {
            Long modelId = entry.getKey();
            Set<Long> periodIds = new HashSet<>(16);
            Set<Long> dataTypeIds = new HashSet<>(16);
            Set<Long> versionIds = new HashSet<>(16);
            Set<Long> entityIdSet = new HashSet<>(16);
            Set<Long> templateIdSet = new HashSet<>(16);

            Map<String, Map<Long, Set<Long>>> pdvStrTemplateEntityMap = new HashMap<>(16);
            for (BaseRptProcessRequest queryRptProcessRequest : entry.getValue()) {
                periodIds.add(queryRptProcessRequest.getPeriodId());
                dataTypeIds.add(queryRptProcessRequest.getDataTypeId());
                versionIds.add(queryRptProcessRequest.getVersionId());
                entityIdSet.addAll(queryRptProcessRequest.getEntityIdSet());
                templateIdSet.addAll(queryRptProcessRequest.getTemplateIdSet());
                // Requests with the same getPdvStr key share one template-to-entity map.
                Map<Long, Set<Long>> templateEntityMap = pdvStrTemplateEntityMap.computeIfAbsent(queryRptProcessRequest.getPdvStr(), t -> new HashMap<>(16));
                // Merges this request's template-to-entity map into the map already kept for its
                // key, so overlapping requests combine rather than replace each other.
                kd.epm.eb.common.utils.CollectionUtils.merge(templateEntityMap, queryRptProcessRequest.getTemplateEntityMap());
            }
            // One query per model, and every model's matching rows go into the same result list,
            // ordered by the HashMap iteration of the model groups.
            queryReportProcess(modelId, periodIds, dataTypeIds, versionIds, entityIdSet, templateIdSet, pdvStrTemplateEntityMap, result);
        }
        return result;
    }

    /**
     * Builds one select for a model with an IN filter for each non-empty id set. A row is kept
     * only if its getPdvStr key has a template map, that map lists the row's template, and that
     * template's entity set contains the row's entity.
     */
    private void queryReportProcess(Long modelId, Set<Long> periodIds, Set<Long> dataTypeIds, Set<Long> versionIds, Set<Long> entityIdSet, Set<Long> templateIdSet, Map<String, Map<Long, Set<Long>>> pdvStrTemplateEntityMap, List<ReportProcess> result) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ? ";
        sqlBuilder.append(sql, modelId);
        // An empty set adds no condition and so widens the SQL; the in-memory map check below
        // still decides which rows are kept.
        if (CollectionUtils.isNotEmpty(periodIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fperiod ", periodIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(dataTypeIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fdatatype ", dataTypeIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(versionIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fversion ", versionIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
        }
        ObjectCache objectCache = new ObjectCache();
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            for (Row row : dataSet) {
                ReportProcess reportProcess = ReportProcess.createProcessFromDataSetRow(row,objectCache);
                // keep only the exact period/datatype/version + template + entity combinations requested
                Map<Long, Set<Long>> templateEntityMap = pdvStrTemplateEntityMap.get(reportProcess.getPdvStr());
                // A row whose getPdvStr key no request used is dropped.
                if(templateEntityMap == null || templateEntityMap.isEmpty()){
                    continue;
                }
                Set<Long> entityIds = templateEntityMap.get(reportProcess.getTemplateId());
                // Drops rows whose template was not requested under this key, or whose entity was
                // not requested with that template. For example, with a map {T1:{E1}}, the row
                // (T1,E2) is skipped.
                if (CollectionUtils.isEmpty(entityIds) || !entityIds.contains(reportProcess.getEntityId())) {
                    continue;
                }
                result.add(reportProcess);
            }
        }
    }

    /**
     * Loads every process of one entity in one model, across all periods, data types, versions and
     * templates.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        List<ReportProcess> result = new ArrayList<>(16);
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ? and fentity = ?";
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId,entityId);
        ObjectCache objectCache = new ObjectCache();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next,objectCache));
        }
        return result;
    }

    /**
     * Loads a model's processes for a set of entities with one IN query. A model id that
     * IDUtils.isNull rejects, or a null or empty entity set, returns an immutable empty list
     * without querying.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        if (IDUtils.isNull(modelId) || entityIdSet == null || entityIdSet.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReportProcess> result = new ArrayList<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ?", modelId);
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
        DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder);
        ObjectCache objectCache = new ObjectCache();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            result.add(ReportProcess.createProcessFromDataSetRow(next,objectCache));
        }
        return result;

    }

    /**
     * Shared select for all processes of a model; the caller owns the returned DataSet.
     */
    private DataSet queryProcessByModel(Long modelId) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ?";
        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId);
    }

    /**
     * The extra where-clause is appended only for Boolean.TRUE and binds no values, so modelId
     * stays the only parameter either way.
     */
    private DataSet queryProcessByModel(Long modelId, Boolean excludeNotEditedBoolean) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate," +
                "fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess where " +
                "fmodel = ?";
        if (Boolean.TRUE.equals(excludeNotEditedBoolean)) {
            sql += " and fstatus != '0' and fmodifier != 0 and fmodifier is not null";
        }
        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, modelId);
    }

    /**
     * Builds new ReportProcess objects for each template-entity pair without writing anything. The
     * template-to-entity map comes from config.getTemplateOrgIds() when that is non-empty,
     * otherwise from the request. Entities are walked in the order of the entity view's members,
     * so an entity id in the map that is not a member of that view yields no process.
     */
    @Override
    public List<ReportProcess> createReportProcessList(BaseRptProcessRequest saveRptProcessRequest, ReportProcessConfig config) {
        Long modelId = saveRptProcessRequest.getModelId();
        Long periodId = saveRptProcessRequest.getPeriodId();
        Long versionId = saveRptProcessRequest.getVersionId();
        Long dataTypeId = saveRptProcessRequest.getDataTypeId();
        Long entityViewId = saveRptProcessRequest.getEntityViewId();
        Set<ReportProcess> reportProcessSet = new HashSet<>();
        Map<Long, Set<Long>> templateEntityMap;
        if (config != null && config.getTemplateOrgIds() != null && !config.getTemplateOrgIds().isEmpty()) {
            templateEntityMap = config.getTemplateOrgIds();
        } else {
            templateEntityMap = saveRptProcessRequest.getTemplateEntityMap();
        }
        // Allocates one global id per template-entity pair in the map. For example, {T1:{E1,E2},
        // T2:{E1}} gives 3 ids; pairs skipped below leave the tail of the array unused.
        int count = 0;
        for (Set<Long> e : templateEntityMap.values()) {
            count += e.size();
        }
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;
        IModelCacheHelper modelCacheHelper = saveRptProcessRequest.getModelCacheHelper();
        // Members of the Entity dimension under the request's entity view, read from the model
        // cache.
        List<Member> members = modelCacheHelper.getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
        for (Map.Entry<Long, Set<Long>> entry : templateEntityMap.entrySet()) {
            Long templateId = entry.getKey();
            Set<Long> entityIdSet = entry.getValue();
            for (Member entity : members) {
                if (!entityIdSet.contains(entity.getId())) {
                    continue;
                }
                // Disabled entities are skipped unless the request says disabled entities may be
                // included.
                if(!saveRptProcessRequest.isHasDisableEntity() && entity.isDisable()){
                    continue;
                }
                // Members whose number ends with "offsetentry" never get a process.
                if (entity.getNumber().endsWith("offsetentry")) {
                    continue;
                }
                ReportProcess reportProcess = new ReportProcess(ids[i++], modelId, entityViewId, templateId, entity.getId(), periodId, dataTypeId, versionId);
                // Membership uses ReportProcess equality, so a process equal to one already built
                // is dropped, though its id from the array is still consumed. The returned list
                // follows HashSet order, not input order.
                if (reportProcessSet.contains(reportProcess)) {
                    continue;
                }
                reportProcessSet.add(reportProcess);
            }
        }
        return new ArrayList<>(reportProcessSet);
    }

    /**
     * Maps each process to itself, so callers can get the stored instance from any ReportProcess
     * equal to it. When two inputs are equal, the later one becomes the value. Null or empty input
     * returns an immutable empty map.
     */
    @Override
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses) {
        if (CollectionUtils.isEmpty(reportProcesses)) {
            return Collections.emptyMap();
        }
        Map<ReportProcess, ReportProcess> result = new HashMap<>(reportProcesses.size());
        for (ReportProcess reportProcess : reportProcesses) {
            result.put(reportProcess, reportProcess);
        }
        return result;
    }

    /**
     * Deletes rows by id. Up to 200000 ids run as one delete on the calling thread. Above that,
     * the ids are cut into sets of 200000, each deleted on a pool thread; for example, 450000 ids
     * give chunks of 200000, 200000 and 50000.
     */
    @Override
    public void deleteReportProcess(Set<Long> reportProcessIdSet) {
        List<Set<Long>> parts = new ArrayList<>(16);
        if (reportProcessIdSet.size() > 200000) {
            // split large id sets into chunks and delete them concurrently
            int a = 0;
            // The first chunk is registered up front. A new chunk starts when the counter reaches
            // 200000: the counter resets to 0 and is then incremented for the element that opened
            // the new chunk, so every chunk but the last holds exactly 200000 ids.
            Set<Long> part = new HashSet<>(16);
            parts.add(part);
            for(Long aLong : reportProcessIdSet){
                if(a < 200000){
                    part.add(aLong);
                }else{
                    a = 0;
                    part = new HashSet<>(16);
                    part.add(aLong);
                    parts.add(part);
                }
                a++;
            }
            // The latch count equals the number of chunks, and each task counts down in a finally
            // block, so the await also returns when a chunk's delete throws.
            CountDownLatch countDownLatch = new CountDownLatch(parts.size());
            for(Set<Long> longs : parts){
                submitDeleteSql(longs, countDownLatch);
            }
            try {
                // An interrupt ends the wait and is not rethrown; chunk tasks already submitted
                // keep running.
                countDownLatch.await();
            } catch (InterruptedException ignore) {
            }
        } else {
            SqlBuilder deleteSql = ReportProcess.getDeleteSql(reportProcessIdSet);
            executeBatchDeleteSql(deleteSql);
        }
    }

    /**
     * Submits one chunk delete to EpmThreadPools.CommPools. The callable returns an empty string
     * only so it has a return value.
     */
    private void submitDeleteSql(Set<Long> longs, CountDownLatch countDownLatch) {
        EpmThreadPools.CommPools.submit(() -> {
            try {
                SqlBuilder deleteSql = ReportProcess.getDeleteSql(longs);
                executeBatchDeleteSql(deleteSql);
            } finally {
                countDownLatch.countDown();
            }
            return "";
        });
    }

    /**
     * Executes one prebuilt delete statement on the epm route.
     */
    private void executeBatchDeleteSql(SqlBuilder deleteSql) {
        DB.execute(DBRoute.of("epm"), deleteSql);
    }

    /**
     * Inserts rows with the statement from ReportProcess.getInsertSql, run as a batch in which
     * each Object[] holds one row's parameters in the statement's order. Chunking above 200000
     * rows and the latch wait work as in the delete path; an interrupt is logged and ends the
     * wait.
     */
    @Override
    public void saveReportProcess(List<Object[]> insertParams) {
        // Built once and only read by every chunk task, each of which turns it into a string.
        StringBuilder sqlBuilder = ReportProcess.getInsertSql();
        List<List<Object[]>> parts = new ArrayList<>(16);
        if (insertParams.size() > 200000) {
            int a = 0;
            List<Object[]> part = new ArrayList<>(16);
            parts.add(part);
            for(Object[] insertParam : insertParams){
                if(a < 200000){
                    part.add(insertParam);
                }else{
                    a = 0;
                    part = new ArrayList<>(16);
                    part.add(insertParam);
                    parts.add(part);
                }
                a++;
            }
            CountDownLatch countDownLatch = new CountDownLatch(parts.size());
            for(List<Object[]> objects : parts){
                submitInsertSql(sqlBuilder, objects, countDownLatch);
            }
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
               log.error(e);
            }
        } else {
            executeBatchInsertSql(sqlBuilder, insertParams);
        }
    }

    /**
     * Runs one insert chunk on the common pool and counts the latch down in finally.
     */
    private void submitInsertSql(StringBuilder sqlBuilder, List<Object[]> objects, CountDownLatch countDownLatch) {
        EpmThreadPools.CommPools.submit(() -> {
            try {
                executeBatchInsertSql(sqlBuilder, objects);
            } finally {
                countDownLatch.countDown();
            }
            return "";
        });
    }

    private void executeBatchInsertSql(StringBuilder sqlBuilder, List<Object[]> insertParams) {
        DB.executeBatch(DBRoute.of("epm"), sqlBuilder.toString(), insertParams);
    }

    /**
     * Batch update with ReportProcess.getUpdateSql, where each Object[] holds one row's
     * parameters. Chunking, pool submission and the latch wait follow the insert path.
     */
    @Override
    public void updateReportProcess(List<Object[]> updateParams) {
        List<List<Object[]>> parts = new ArrayList<>(16);
        if (updateParams.size() > 200000) {
            int a = 0;
            List<Object[]> part = new ArrayList<>(16);
            parts.add(part);
            for(Object[] insertParam : updateParams){
                if(a < 200000){
                    part.add(insertParam);
                }else{
                    a = 0;
                    part = new ArrayList<>(16);
                    part.add(insertParam);
                    parts.add(part);
                }
                a++;
            }
            CountDownLatch countDownLatch = new CountDownLatch(parts.size());
            for(List<Object[]> objects : parts){
                submitUpdateSql(objects, countDownLatch);
            }
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
               log.error(e);
            }
        } else {
            DB.executeBatch(DBRoute.of("epm"), ReportProcess.getUpdateSql(), updateParams);
        }
    }

    /**
     * Pool task for one update chunk; the latch is counted down whether or not the batch succeeds.
     */
    private void submitUpdateSql(List<Object[]> objects, CountDownLatch countDownLatch) {
        EpmThreadPools.CommPools.submit(() -> {
            try {
                DB.executeBatch(DBRoute.of("epm"), ReportProcess.getUpdateSql(), objects);
            } finally {
                countDownLatch.countDown();
            }
            return "";
        });
    }

    /**
     * Runs the request's status-update SQL unless the request yields no SQL or its approve bill is
     * a central approve bill per ApproveBillHelper. Unlike the list form, it does not clear the
     * eb_reportprocess entity cache.
     */
    @Override
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
        SqlBuilder updateStatusSql = updateRptProcessStatusRequest.getUpdateStatusSql();
        if (updateStatusSql == null) {
            return;
        }

        // getUpdateStatusSql is called before this check, so it runs even for requests that end up
        // skipped.
        if (ApproveBillHelper.isCentralApproveBill(updateRptProcessStatusRequest.getApproveBillId())) {
            return;
        }

        DB.execute(DBRoute.of("epm"), updateStatusSql);
    }

    /**
     * Runs the status SQL of each request in list order, one statement per request, skipping
     * central approve bills and requests without SQL. The raw SQL bypasses the ORM, so if at least
     * one statement ran, the cached eb_reportprocess entities are cleared to keep later ORM reads
     * from showing old values.
     */
    @Override
    public void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        if (CollectionUtils.isEmpty(updateRptProcessStatusRequestList)) {
            return;
        }
        SqlBuilder updateStatusSql;
        boolean hasUp = false;
        for (UpdateRptProcessStatusRequest updateRptProcessStatusRequest : updateRptProcessStatusRequestList) {
            if(ApproveBillHelper.isCentralApproveBill(updateRptProcessStatusRequest.getApproveBillId())){
                continue;
            }
            updateStatusSql = updateRptProcessStatusRequest.getUpdateStatusSql();
            if (updateStatusSql != null) {
                hasUp = true;
                executeSql(updateStatusSql);
            }
        }
        if (hasUp) {
            // Both cache removals are for the eb_reportprocess entity type only.
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportprocess");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }
    }

    private void executeSql(SqlBuilder sql) {
        DB.execute(DBRoute.of("epm"), sql);
    }

    /**
     * Groups matching process ids two ways in one pass: under key "entity" by entity id and under
     * key "template" by template id. Each list follows the row order from orderBy, and
     * LinkedHashMap keeps keys in first-seen order. For example, rows (1,E1,T1) and (2,E1,T2) give
     * entity {E1:[1,2]} and template {T1:[1],T2:[2]}. With no rows, neither key is present.
     */
    @Override
    public Map<String, Map<Long, List<Long>>> getReportProcessEntityMap(Long modelId, Long periodId,
                                                                        Long versionId, Long dataTypeId,
                                                                        Set<Long> entityIdSet,
                                                                        Set<Long> templateIdSet, QFilter qFilter, String orderBy) {
        //eb_reportprocess
        Map<String, Map<Long,List<Long>>> result = new HashMap<>(16);
        // Model, period, version and data type are always equality conditions. Entity and template
        // restrict the query only when their sets are non-empty, and the caller's extra QFilter is
        // ANDed on last.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            filter.and("entity", "in", entityIdSet);
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            filter.and("template", "in", templateIdSet);
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        // ORM.create().queryDataSet works with entity field names rather than table columns; the
        // DataSet is closed by try-with-resources.
        try (DataSet dataSet = ORM.create().queryDataSet("getReportProcessListByPage",
                "eb_reportprocess",
                "id,template, entity, version,datatype, period, status, model," +
                        "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                filter.toArray(), orderBy)) {
            if (dataSet == null) {
                return result;
            }
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long fid = next.getLong("id");
                Long fentity = next.getLong("entity");
                Long ftemplate = next.getLong("template");
                Map<Long, List<Long>> entity = result.computeIfAbsent("entity", t -> new LinkedHashMap<>(16));
                List<Long> longs = entity.computeIfAbsent(fentity, t -> new ArrayList<>(16));
                longs.add(fid);

                Map<Long, List<Long>> template = result.computeIfAbsent("template", t -> new LinkedHashMap<>(16));
                List<Long> longs1 = template.computeIfAbsent(ftemplate, t -> new ArrayList<>(16));
                longs1.add(fid);
            }
        }
        return result;
    }

    /**
     * Counts matching rows by loading only their ids and taking the collection size. The filter
     * matches getReportProcessEntityMap, except that a one-element set is written as "=" instead
     * of "in".
     */
    @Override
    public Integer getReportProcessListRowCount(Long modelId, Long periodId, Long versionId,
                                                Long dataTypeId, Set<Long> entityIdSet,
                                                Set<Long> templateIdSet,
                                                 QFilter qFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            if(entityIdSet.size() == 1){
                List<Long> temp = new ArrayList<>(entityIdSet);
                filter.and("entity", "=", temp.get(0));
            }else {
                filter.and("entity", "in", entityIdSet);
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", templateIdSet);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportprocess", "id",
                filter.toArray());
        return query.size();
    }

    /**
     * Finds ids of processes linked to a submit dimension. The single org is wrapped in a set and
     * passed with the template ids, year period, data type and version to the cross-product read,
     * so only that org's pairs with those templates are returned.
     */
    public Set<Long> queryRefRptProcessByBill(ApproveBillSubMitDim subMitDim){
        Set<Long> rptProcessIds = new HashSet<>(16);
        List<ReportProcess> reportProcessList = getReportProcessList(subMitDim.getModelId(), subMitDim.getViewId(),
                Sets.newHashSet(subMitDim.getOrgId()), subMitDim.getTempIds(), subMitDim.getYearPeriodId(),
                subMitDim.getDataTypeId(), subMitDim.getVersionId());
        reportProcessList.forEach(reportProcess -> rptProcessIds.add(reportProcess.getId()));
        return rptProcessIds;
    }

}
