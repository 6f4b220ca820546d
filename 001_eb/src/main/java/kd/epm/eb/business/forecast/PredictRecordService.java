/*
 * Stores and reads forecast run records in eb_predict_record and keeps them in step with
 * PredictResultService, which owns one result row per forecast target. create builds a record and
 * its result rows and saves them in one transaction. The record's status is then moved by
 * updatePredict (DOING to PREDICT only), updateStatus (any value) or cancel (FAIL), and isComplete
 * treats SUCCESS and FAIL as finished. Lookups and deletes are limited to the current user and to
 * one owner key, chosen in order: scheme, then report process, then canvas with optional
 * sandboxes. queryCurrDataAndDiff reads current cube values through QueryService and compares them
 * with a stored forecast.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.ForecastConstants.Status;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预测记录的服务类
 **/
public class PredictRecordService {

    private static final Log log = LogFactory.getLog(PredictRecordService.class);

    private static final String ENTITY_NAME = "eb_predict_record";

    /**
     * Properties read by load; transToPredictRecord reads each of them, so a property added there
     * must also be listed here.
     */
    private static final String ALL_FIELD = "id, model, bizmodel, dataset, canvas, sandbox, scheme, process, attach, predmodel, target, factor, predstart, predend, samplelen, status, createrid, createdate, modifierid, modifydate";

    /**
     * Holder class: the JVM initializes it on the first getInstance call, so the single instance
     * is created lazily without explicit locking.
     */
    private static class InnerClass {
        private static final PredictRecordService instance = new PredictRecordService();
    }

    public static PredictRecordService getInstance() {
        return InnerClass.instance;
    }

    private PredictRecordService() {
    }

    /**
     * Returns null when no row has this id.
     */
    public PredictRecord load(long recordId) {
        QFilter qFilter = new QFilter("id", QCP.equals, recordId);
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, ALL_FIELD, qFilter.toArray());
        if (dyObj != null) {
            return transToPredictRecord(dyObj);
        }
        return null;
    }

    /**
     * Returns the id of a record of the current user in this cube that is still DOING or PREDICT
     * for the same owner key, or 0 when there is none.
     */
    public long hasPredicting(long modelId, Long schemeId, Long reportProcessId, Long canvasId) {
        // 正在计算中
        QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                .and("status", "in", Lists.newArrayList(Status.DOING.getValue(), Status.PREDICT.getValue()))
                .and("createrid", QCP.equals, RequestContext.get().getCurrUserId());
        // The sandbox list is null here, so for a canvas the check covers records of every sandbox
        // on that canvas.
        appendFkId(schemeId, reportProcessId, canvasId, null, qFilter);
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, "id", qFilter.toArray());
        if (dyObj != null) {
            return dyObj.getLong("id");
        }
        return 0L;
    }

    public boolean isComplete(long recordId) {
        // 计算完成
        QFilter qFilter = new QFilter("id", QCP.equals, recordId)
                .and("status", "in", Lists.newArrayList(Status.SUCCESS.getValue(), Status.FAIL.getValue()));
        // A record id that does not exist also gives false.
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }

    /**
     * Adds exactly one owner condition: a non-empty scheme id wins even when a process id is also
     * given, and when both are empty the canvas condition is added with whatever canvasId was
     * passed.
     */
    private void appendFkId(Long schemeId, Long reportProcessId, Long canvasId,
                            List<Long> sandboxIds, QFilter qFilter) {
        // 优先按预测方案过滤, 其次按报表处理方案, 否则按画布(及沙盒)过滤
        if (IDUtils.isNotEmptyLong(schemeId)) {
            qFilter.and("scheme", QCP.equals, schemeId);

        } else if (IDUtils.isNotEmptyLong(reportProcessId)) {
            qFilter.and("process", QCP.equals, reportProcessId);

        } else {
            qFilter.and("canvas", QCP.equals, canvasId);
            // Sandboxes narrow only the canvas case; within this service only deleteCanvasRecord
            // passes a list.
            if (CollectionUtils.isNotEmpty(sandboxIds)) {
                qFilter.and("sandbox", QCP.in, sandboxIds);
            }
        }
    }

    /**
     * 查询报表处理方案、预测方案每行的, 上一个预测结果
     */
    public PredModel queryPrevData(long modelId, long dimHashId, Long schemeId, Long reportProcessId, Long canvasId) {
        // Asks for the two newest successful results of this cell: index 0 is the latest run and
        // index 1 the previous one, so a cell forecast only once gives null.
        List<PredModel> predModelList = queryDataByDimHash(modelId, dimHashId, schemeId, reportProcessId, canvasId, 2);

        if (!CollectionUtils.isEmpty(predModelList) && predModelList.size() >= 2) {
            return predModelList.get(1);
        }
        return null;
    }

    /**
     * 通过维度hashid, 查询记录
     *
     * @param pageSize 查询的记录数
     */
    public List<PredModel> queryDataByDimHash(long modelId, long dimHashId, Long schemeId, Long reportProcessId,
                                              Long canvasId, int pageSize) {
        // The SQL uses placeholders, so paramList must receive values in the same order as the
        // question marks appear.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT B.fid FROM t_eb_predict_record A, t_eb_predict_result B ");
        sb.append("WHERE A.fid = B.frecordid ");
        sb.append(" AND B.fstatus = ? ");   // 预测结果状态为成功
        sb.append(" AND B.fdimhash = ? ");   // 维度hashid
        sb.append(" AND A.fmodel = ? ");   // 立方体
        sb.append(" AND A.fcreaterid = ?");  // 当前用户

        // Order: result status, dimension hash, cube, current user, then the one owner key
        // appended below.
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(Status.SUCCESS.getValue());
        paramList.add(dimHashId);
        paramList.add(modelId);
        paramList.add(RequestContext.get().getCurrUserId());

        // Same precedence as appendFkId, but this query has no sandbox condition.
        if (IDUtils.isNotEmptyLong(schemeId)) {
            sb.append(" AND fscheme = ?");
            paramList.add(schemeId);

        } else if (IDUtils.isNotEmptyLong(reportProcessId)) {
            sb.append(" AND fprocess = ?");
            paramList.add(reportProcessId);

        } else {
            sb.append(" AND fcanvas = ?");
            paramList.add(canvasId);
        }
        // Highest result ids come first, so trimming to pageSize below keeps the largest ids.
        sb.append(" ORDER BY B.fid desc");

        List<Long> ids = new ArrayList<>(2);
        try (DataSet rows = DB.queryDataSet("queryPrevData", DBRoute.of("epm"), sb.toString(),
                paramList.toArray())) {
            while (rows.hasNext()) {
                ids.add(rows.next().getLong("fid"));
            }
        }
        // Returns null rather than an empty list when nothing matches; callers must handle null.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }

        List<Long> resultIds;
        // Example: five ids with pageSize 2 keep the first two, the two largest; subList gives a
        // view over ids.
        if (ids.size() <= pageSize) {
            resultIds = ids;
        } else {
            resultIds = ids.subList(0, pageSize);
        }

        List<PredModel> predModelList = PredictResultService.getInstance().query(resultIds);
        if (CollectionUtils.isNotEmpty(predModelList)) {
            // Sorting again by numeric id, largest first, restores the SQL order whatever order
            // query returns; the ids are parsed because string order would put "9" above "10".
            predModelList.sort((p1, p2) -> Long.compare(Long.parseLong(p2.getId()), Long.parseLong(p1.getId())));
        }

        return predModelList;
    }

    /**
     * 查询当前数据和差异数
     */
    public JSONObject queryCurrDataAndDiff(long recordId, long dimHashId) {
        //step1. query pred record info
        PredictRecord record = load(recordId);
        // Loads the stored result of this one cell within the record.
        PredModel predModel = PredictResultService.getInstance().queryByDimHash(record.getModel(), recordId, dimHashId);
        //load model and dataset
        long modelId = record.getModel();
        long datasetId = record.getDataset();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Dimensions in the dataset's order; this order drives both the member mapping below and
        // getCellValue.
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        // allDimNum fixes one member per dimension for a cell, while queryDim lists the members to
        // fetch, with the budget period later taking every forecast period.
        Map<String, String> allDimNum = new HashMap<>(sortedDimList.size());
        Map<String, Set<String>> queryDim = new HashMap<>(sortedDimList.size());
        List<String> cellMembers = predModel.getMembers();
        // Index into cellMembers that advances only for non-period dimensions, since the stored
        // members leave the budget period out. Example: dimensions [Entity, BudgetPeriod, Account]
        // with members [E1, A1] map Entity to E1 and Account to A1.
        AtomicInteger index = new AtomicInteger(0);

        for (String dimNumber : sortedDimList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // 对预算期间的成员特殊处理
                continue;
            }
            int i = index.getAndIncrement();
            String memberName = cellMembers.get(i);
            allDimNum.put(dimNumber, memberName);
            queryDim.put(dimNumber, Sets.newHashSet(memberName));
        }

        List<String> predIndexNumberList = predModel.getPredIndexNumberList();
        List<Double> predDataList = predModel.getPredDataList();
        // All forecast periods go into one query so every period's current value comes back in a
        // single call.
        queryDim.put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(predIndexNumberList));

        // Current values are read from the sandbox the record was created for.
        Map<MembersKey, BGCell> baseDataMap = QueryService.getInstance()
                .queryCurrData(modelId, datasetId, record.getSandboxId(), queryDim, predModel.getDimViewMap());

        // The data unit string is parsed with the BigDecimal constructor, so a non-numeric value
        // throws NumberFormatException.
        BigDecimal dataUnitNum = new BigDecimal(predModel.getDataUnit());
        List<String> currDataList = new ArrayList<>(predIndexNumberList.size());
        List<String> diffDataList = new ArrayList<>(predIndexNumberList.size());

        // predIndexNumberList and predDataList are parallel: position i pairs a period with its
        // forecast value.
        for (int i = 0; i < predIndexNumberList.size(); i++) {
            String predNumber = predIndexNumberList.get(i);//预算期间
            Double predData = predDataList.get(i);

            // A fresh copy for each period, so only the period key differs between the cells
            // looked up.
            Map<String, String> queryCellMap = Maps.newHashMap(allDimNum);
            queryCellMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), predNumber);
            Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList,
                    baseDataMap, dataUnitNum);

            BigDecimal currData = null;
            BigDecimal diffData = null;
            // When either value is missing, both the current value and the difference stay null
            // for that period, which keeps all output lists the same length as predData.
            if (cellValue == null || predData == null) {
                // ignore
            } else {
                // A Long is widened to BigDecimal; any other non-null value is cast to BigDecimal.
                if (cellValue instanceof Long) {
                    currData = BigDecimal.valueOf((Long) cellValue);
                } else {
                    currData = (BigDecimal) cellValue;
                }

                BigDecimal preData = BigDecimal.valueOf(predData);
                // The difference is relative to the forecast, (pred - curr) / pred, with 4
                // decimals rounded half up: pred 200 and curr 150 give 0.2500. A zero forecast
                // leaves the difference null instead of dividing by zero.
                if (preData.compareTo(BigDecimal.ZERO) != 0) {
                    diffData = preData.subtract(currData).divide(preData, 4, RoundingMode.HALF_UP);
                }
            }

            // Values are sent as strings, and nulls stay in place so positions keep matching
            // predData.
            currDataList.add(currData == null ? null : currData.toString());
            diffDataList.add(diffData == null ? null : diffData.toString());
        }

        JSONObject result = new JSONObject();
        result.fluentPut("recordId", recordId);
        result.fluentPut("dimHashId", dimHashId);
        result.fluentPut("predData", predDataList.stream().map(d -> d == null ? null : String.valueOf(d)).collect(
                Collectors.toList()));
        result.fluentPut("currData", currDataList);
        result.fluentPut("diffData", diffDataList);

        return result;
    }

    public void deleteCanvasRecord(long canvasId, List<Long> sandboxIds) {
        // No cube filter here: every record of the current user on this canvas, limited to the
        // given sandboxes when the list is non-empty, is removed.
        deleteRecord(null, null, null, canvasId, sandboxIds);
    }

    public void deleteSchemeRecord(long modelId, long schemeId) {
        deleteRecord(modelId, schemeId, null, null, null);
    }

    public void deleteReportRecord(long modelId, long reportProcessId) {
        deleteRecord(modelId, null, reportProcessId, null, null);
    }

    /**
     * Reads the matching ids first, because result rows are deleted by record id; when nothing
     * matches, the method returns before opening a transaction.
     */
    private void deleteRecord(Long modelId, Long schemeId, Long reportProcessId, Long canvasId,
                              List<Long> sandboxIds) {
        // 查询记录
        QFilter qFilter = new QFilter("createrid", QCP.equals, RequestContext.get().getCurrUserId());
        // Cube filter only when an id is given; canvas deletes pass null.
        if (IDUtils.isNotEmptyLong(modelId)) {
            qFilter.and("model", QCP.equals, modelId);
        }

        appendFkId(schemeId, reportProcessId, canvasId, sandboxIds, qFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter[]{qFilter});
        List<Long> recordIds = dynamicObjects.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }

        // Result rows are deleted before record rows, in one transaction. Any failure marks it for
        // rollback and is rethrown as KDBizException carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除 预测结果表
                PredictResultService.getInstance().deleteByRecord(recordIds);
                // 根据 过滤条件删除 预测记录表
                DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());

            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Marks the results and the record as FAIL with reason "cancel". The record update has no
     * status condition, so even a finished record is overwritten, and isComplete returns true
     * afterwards.
     */
    public void cancel(long recordId) {
        // 取消的时候, 手动设置结果状态为fail
        try (TXHandle tx = TX.required()) {
            try {
                String reason = "cancel";
                // 1) 预测结果表, 设置为 预测失败
                PredictResultService.getInstance().cancel(recordId, reason);

                // 2) 预测记录表, 设置状态为 预测失败, 并且设置失败原因
                DB.update(BgBaseConstant.epm, "update t_eb_predict_record set fstatus = ?, freason = ? where fid = ?",
                        Status.FAIL.getValue(), reason, recordId
                );

            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 创建预测记录及其预测结果
     *
     * @return 预测记录id
     */
    public long create(long modelId, long datasetId, Long schemeId, Long reportProcessId, Long canvasId,
                       Long sandboxId, String attach, String target, String factor, String predModel,
                       String predStartNumber, String predEndNumber, Integer sampleLen,
                       List<PredTarget> predTargetList, boolean autoWrite, String factorName, Integer periodType) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // The business model is derived from the dataset, not passed in.
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        PredictRecord predictRecord = new PredictRecord();
        predictRecord.setModel(modelId);
        predictRecord.setBizModel(bizModelId);
        predictRecord.setDataset(datasetId);
        predictRecord.setCanvasId(canvasId);
        predictRecord.setSandboxId(sandboxId);
        predictRecord.setSchemeId(schemeId);
        predictRecord.setProcessId(reportProcessId);
        predictRecord.setAttach(attach);
        predictRecord.setPredModel(predModel);
        predictRecord.setPredStart(predStartNumber);
        predictRecord.setPredEnd(predEndNumber);
        // sampleLen, target and factor must be non-null: unboxing or calling length() on null
        // throws NullPointerException before any transaction starts.
        predictRecord.setSampleLen(sampleLen.longValue());
        // 目标和因子超过150个字符时截断
        if (target.length() > 150) {
            target = target.substring(0, 150);
        }
        if (factor.length() > 150) {
            factor = factor.substring(0, 150);
        }
        predictRecord.setTarget(target);
        predictRecord.setFactor(factor);

        try (TXHandle tx = TX.required()) {
            try {
                // step1. 保存预测记录表
                DynamicObject recordObject = packageDynamicObject(predictRecord);
                // The record is only built here and is saved together with its results at the end,
                // so its id is known before any row exists.
                long recordId = recordObject.getLong("id");

                // step2. 保存预测结果表
                long[] genIds = GlobalIdUtil.genGlobalLongIds(predTargetList.size());
                // One id per target, generated together and sorted ascending below, so the i-th
                // target receives the i-th smallest id.
                log.info("genIds:{}", Arrays.stream(genIds).mapToObj(String::valueOf).collect(Collectors.joining(",")));
                // 对ids进行从小到大的排序
                long[] resultIds = Arrays.stream(genIds).sorted().toArray();
                log.info("after sort genIds:{}", Arrays.stream(resultIds).mapToObj(String::valueOf)
                        .collect(Collectors.joining(",")));

                // The stream is sequential, so the counter hands resultIds[i] to target i; a
                // target for which create returns null is dropped, but its id is still used up.
                AtomicInteger targetIndex = new AtomicInteger(0);
                DynamicObject[] resultObjArr = predTargetList.stream().map(predTarget -> {
                            // Each target's number is JSON text parsed into a map of dimension to
                            // member; malformed JSON ends up in the catch below and rolls back the
                            // whole creation.
                            Map<String, String> cellDimMap = JSON.parseObject(predTarget.getNumber(), Map.class);
                            BigDecimal dataUnit = PredictHelper.getDataUnit(predTarget.getDataUnit());
                            return PredictResultService.getInstance()
                                    .create(recordId, resultIds[targetIndex.getAndIncrement()],
                                            predTarget.getName(),
                                            dimensionList, cellDimMap, predTarget.getDimView(), dataUnit,
                                            String.valueOf(autoWrite), factorName, periodType);
                        }).filter(Objects::nonNull)
                        .toArray(DynamicObject[]::new);

                // The record is saved before its results in the same transaction, so a failure
                // while saving either leaves neither.
                SaveServiceHelper.save(new DynamicObject[]{recordObject});
                SaveServiceHelper.save(resultObjArr);

                return recordId;
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 更新预测记录状态
     */
    public void updateStatus(long recordId, Status status) {
        // Loaded through the cache; an unknown id is ignored without error. The modifier and
        // modify date are stamped along with the status.
        DynamicObject dyObj = BusinessDataServiceHelper.loadSingleFromCache(recordId, ENTITY_NAME);
        if (dyObj == null) {
            return;
        }

        dyObj.set("status", status.getValue());
        dyObj.set("modifierid", RequestContext.get().getCurrUserId());
        dyObj.set("modifydate", TimeServiceHelper.now());

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{dyObj});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 更新状态为预测模型或预测
     *
     * @param recordId 预测记录id
     */
    public boolean updatePredict(long recordId) {
        try (TXHandle tx = TX.required()) {
            try {
                // The update changes a row only while it is still DOING, so of several callers
                // racing on the same record only the one whose update changes the row gets true; a
                // record in any other status returns false.
                int result = DB.update(BgBaseConstant.epm,
                        "update t_eb_predict_record set fstatus = ? where fid = ? and fstatus = ?",
                        Status.PREDICT.getValue(), recordId, Status.DOING.getValue());

                return result > 0;
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 预测记录的状态为 预测模型或预测
     */
    public boolean isPredict(long recordId) {
        // Only PREDICT counts; DOING gives false.
        QFilter qFilter = new QFilter("id", QCP.equals, recordId)
                .and("status", QCP.equals, Status.PREDICT.getValue());
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }

    // ---------------------------------------------- 私有方法 -----------------------------------------------------

    /**
     * 平台DynamicObject 转 PredictRecord
     */
    private PredictRecord transToPredictRecord(DynamicObject dynamicObject) {
        // Copies each property listed in ALL_FIELD into a PredictRecord.
        PredictRecord model = new PredictRecord();
        model.setId(dynamicObject.getLong("id"));
        model.setModel(dynamicObject.getLong("model"));
        model.setBizModel(dynamicObject.getLong("bizmodel"));
        model.setDataset(dynamicObject.getLong("dataset"));
        model.setCanvasId(dynamicObject.getLong("canvas"));
        model.setSandboxId(dynamicObject.getLong("sandbox"));
        model.setSchemeId(dynamicObject.getLong("scheme"));
        model.setProcessId(dynamicObject.getLong("process"));
        model.setAttach(dynamicObject.getString("attach"));
        model.setPredModel(dynamicObject.getString("predmodel"));
        model.setTarget(dynamicObject.getString("target"));
        model.setFactor(dynamicObject.getString("factor"));
        model.setPredStart(dynamicObject.getString("predstart"));
        model.setPredEnd(dynamicObject.getString("predend"));
        model.setSampleLen(dynamicObject.getLong("samplelen"));

        model.setStatus(dynamicObject.getString("status"));
        model.setCreaterId(dynamicObject.getLong("createrid"));
        model.setCreateDate(dynamicObject.getDate("createdate"));
        model.setModifierId(dynamicObject.getLong("modifierid"));
        model.setModifyDate(dynamicObject.getDate("modifydate"));
        return model;
    }

    /**
     * Builds the entity object but does not save it; the caller does. A record with no id gets a
     * new global id, INIT status and creator stamps. An existing one is reloaded and keeps the
     * status held by the model. Both paths overwrite every business field and the modifier stamps.
     */
    private DynamicObject packageDynamicObject(PredictRecord model) {
        DynamicObject dynamicObject;
        Long id = model.getId();
        String status;
        if (IDUtils.isNull(id)) {
            // 生成id
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            status = Status.INIT.getValue();

            dynamicObject.set("createrid", RequestContext.get().getCurrUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
        } else {
            // Reloading ensures that properties not set below, such as the creator fields, keep
            // their stored values.
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            status = model.getStatus();
        }

        dynamicObject.set("id", id);
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("bizmodel", model.getBizModel());
        dynamicObject.set("dataset", model.getDataset());
        dynamicObject.set("canvas", model.getCanvasId());
        dynamicObject.set("sandbox", model.getSandboxId());
        dynamicObject.set("scheme", model.getSchemeId());
        dynamicObject.set("process", model.getProcessId());
        dynamicObject.set("attach", model.getAttach());
        dynamicObject.set("predmodel", model.getPredModel());
        dynamicObject.set("target", model.getTarget());
        dynamicObject.set("factor", model.getFactor());
        dynamicObject.set("predstart", model.getPredStart());
        dynamicObject.set("predend", model.getPredEnd());
        dynamicObject.set("samplelen", model.getSampleLen());
        dynamicObject.set("status", status);

        dynamicObject.set("modifierid", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }
}
