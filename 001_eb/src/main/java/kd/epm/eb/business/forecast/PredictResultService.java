/*
 * Reads and writes forecast results in eb_predict_result, one row per target cell of a record.
 * create builds an unsaved INIT row whose dimension hash and member text come from PredictHelper,
 * and saving it is left to the caller. query and queryByDimHash load rows and turn each into a
 * PredModel through toModel, which unpacks the resultdata JSON. The count methods and cancel treat
 * SUCCESS and FAIL as finished. The service is a singleton, created on first getInstance.
 */
package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.ForecastConstants.Status;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 预测结果（eb_predict_result）：每条预测记录下每个预测对象（单元格）一行。
 * 预测引擎写回的结果（误差指标、预测值、拟合值、样本、置信区间、相关因子）以 JSON 保存在 resultdata。
 */
public class PredictResultService {

    private static final Log log = LogFactory.getLog(PredictResultService.class);

    public static final String ENTITY_NAME = "eb_predict_result";

    /**
     * Column list shared by the queries and by cancel's load. toModel reads every column here
     * except recordid, autowrite and factorname, so any new column it reads must be added here.
     */
    private static final String FIELDS = "id,recordid,name,dimhash,members,dimview,dataunit,autowrite,factorname,periodtype,status,reason,resultdata";

    /**
     * Holder idiom: the instance is built when getInstance first touches InnerClass, and JVM class
     * initialisation builds it exactly once.
     */
    private static class InnerClass {
        private static final PredictResultService instance = new PredictResultService();
    }

    public static PredictResultService getInstance() {
        return InnerClass.instance;
    }

    private PredictResultService() {
    }

    /**
     * 构建一条预测结果（未保存）
     *
     * @param cellDimMap 预测对象的各维度成员
     */
    public DynamicObject create(long recordId, long resultId, String name, List<Dimension> dimensionList, Map<String, String> cellDimMap,
                                String dimView, BigDecimal dataUnit, String autoWrite, String factorName, Integer periodType) {
        // Without members, no row is built and null is returned.
        if (cellDimMap == null || cellDimMap.isEmpty()) {
            return null;
        }
        // The left value is the numeric hash stored in dimhash; the right value is the member text
        // stored in members.
        org.apache.commons.lang3.tuple.Pair<Long, String> hash = PredictHelper.genDimMemHash(dimensionList, cellDimMap);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        obj.set("id", resultId);
        obj.set("recordid", recordId);
        obj.set("name", name);
        obj.set("dimhash", hash.getLeft());
        obj.set("members", hash.getRight());
        obj.set("dimview", dimView);
        // Written as plain text, so 1E+4 is stored as 10000. A missing unit becomes "1", the same
        // default toModel applies on read.
        obj.set("dataunit", dataUnit == null ? "1" : dataUnit.toPlainString());
        obj.set("autowrite", autoWrite);
        obj.set("factorname", factorName);
        obj.set("periodtype", periodType);
        obj.set("status", Status.INIT.getValue());
        return obj;
    }

    public List<PredModel> query(List<Long> resultIds) {
        // Null or empty ids give an empty mutable list, and no query is issued.
        List<PredModel> result = new ArrayList<>(resultIds == null ? 0 : resultIds.size());
        if (resultIds == null || resultIds.isEmpty()) {
            return result;
        }
        // Rows come back ordered by id descending, not in the order of resultIds.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, FIELDS, new QFilter("id", QCP.in, resultIds).toArray(), "id desc");
        for (DynamicObject row : rows) {
            result.add(toModel(row));
        }
        return result;
    }

    /**
     * 一条预测记录中某个预测对象（维度hash）的结果
     */
    public PredModel queryByDimHash(long modelId, long recordId, long dimHashId) {
        // modelId is used only in the log message below, not in the filter.
        QFilter filter = new QFilter("recordid", QCP.equals, recordId).and("dimhash", QCP.equals, dimHashId);
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_NAME, FIELDS, filter.toArray());
        if (row == null) {
            log.info("predict result not found, model {} record {} dimhash {}", modelId, recordId, dimHashId);
            return null;
        }
        return toModel(row);
    }

    public int queryAllCount(long recordId) {
        // Counts by loading all matching ids, so every row counts whatever its status.
        return QueryServiceHelper.query(ENTITY_NAME, "id", new QFilter("recordid", QCP.equals, recordId).toArray()).size();
    }

    /**
     * 已结束（成功或失败）的结果数
     */
    public int queryCompleteCount(long recordId) {
        // Finished means SUCCESS or FAIL. Together with queryAllCount this gives figures such as 7
        // finished of 10.
        QFilter filter = new QFilter("recordid", QCP.equals, recordId)
                .and("status", QCP.in, Arrays.asList(Status.SUCCESS.getValue(), Status.FAIL.getValue()));
        return QueryServiceHelper.query(ENTITY_NAME, "id", filter.toArray()).size();
    }

    public void deleteByRecord(List<Long> recordIds) {
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        // Nothing is deleted for a null or empty list, so no IN filter is built without values.
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter("recordid", QCP.in, recordIds).toArray());
    }

    /**
     * 取消：未结束的结果置为失败
     */
    public void cancel(long recordId, String reason) {
        // Selects every row that is not yet SUCCESS or FAIL. Rows that have already finished keep
        // their outcome.
        QFilter filter = new QFilter("recordid", QCP.equals, recordId)
                .and("status", QCP.not_in, Arrays.asList(Status.SUCCESS.getValue(), Status.FAIL.getValue()));
        // Loaded through BusinessDataServiceHelper so the same objects can be changed and saved
        // back below.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, FIELDS, filter.toArray());
        if (objs == null || objs.length == 0) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("status", Status.FAIL.getValue());
            obj.set("reason", reason);
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * Converts one row. The id and hash become strings, members is split on commas, and resultdata
     * JSON fills the error metrics and data series. Blank resultdata leaves the metrics null, but
     * sets the predicted values and period numbers to empty lists.
     */
    private PredModel toModel(DynamicObject row) {
        PredModel model = new PredModel();
        model.setId(String.valueOf(row.getLong("id")));
        model.setDimHash(String.valueOf(row.getLong("dimhash")));
        model.setName(row.getString("name"));
        Object periodType = row.get("periodtype");
        // Goes through toString, so a numeric 2 and a text "2" both become 2.
        model.setPeriodType(periodType == null ? null : Integer.valueOf(periodType.toString()));
        String members = row.getString("members");
        // Empty text gives an empty list; otherwise splitting "" would give one empty element.
        model.setMembers(members == null || members.isEmpty() ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(members.split(","))));
        model.setDimViewMap(PredictHelper.getViewMap(row.getString("dimview")));
        // Same "1" default that create writes when no unit is given.
        model.setDataUnit(row.getString("dataunit") == null ? "1" : row.getString("dataunit"));
        model.setStatus(row.getString("status"));
        model.setReason(row.getString("reason"));
        String data = row.getString("resultdata");
        if (data != null && !data.isEmpty()) {
            JSONObject json = JSON.parseObject(data);
            model.setMae(json.getString("mae"));
            model.setMse(json.getString("mse"));
            model.setRmse(json.getString("rmse"));
            model.setR2(json.getString("r2"));
            // Each series stays null when its key is missing from the JSON.
            model.setConfidenceMinList(doubles(json.getJSONArray("confidenceMinList")));
            model.setConfidenceMaxList(doubles(json.getJSONArray("confidenceMaxList")));
            model.setPredDataList(doubles(json.getJSONArray("predDataList")));
            model.setPredIndexList(longs(json.getJSONArray("predIndexList")));
            model.setFitDataList(doubles(json.getJSONArray("fitDataList")));
            model.setFitIndexList(longs(json.getJSONArray("fitIndexList")));
            model.setSampleDataList(doubles(json.getJSONArray("sampleDataList")));
            model.setSampleIndexList(longs(json.getJSONArray("sampleIndexList")));
            JSONArray corr = json.getJSONArray("corrList");
            if (corr != null) {
                List<JSONObject> corrList = new ArrayList<>(corr.size());
                for (int i = 0; i < corr.size(); i++) {
                    corrList.add(corr.getJSONObject(i));
                }
                model.setCorrList(corrList);
            }
            JSONArray numbers = json.getJSONArray("predIndexNumberList");
            // Stored period numbers are used when present. Otherwise they are derived from
            // predIndexList and the period type by PredictHelper.
            if (numbers != null) {
                model.setPredIndexNumberList(numbers.toJavaList(String.class));
            } else if (model.getPredIndexList() != null) {
                model.setPredIndexNumberList(PredictHelper.transTime2PeriodNumber(model.getPredIndexList(), model.getPeriodType()));
            }
            JSONArray names = json.getJSONArray("predIndexNameList");
            if (names != null) {
                model.setPredIndexNameList(names.toJavaList(String.class));
            }
        } else {
            model.setPredDataList(Collections.emptyList());
            model.setPredIndexNumberList(Collections.emptyList());
        }
        return model;
    }

    /**
     * Returns null, not an empty list, for a missing array. Elements are read with fastjson
     * getDouble.
     */
    private static List<Double> doubles(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<Double> list = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            list.add(arr.getDouble(i));
        }
        return list;
    }

    /**
     * Same as doubles, but each element is read with getLong.
     */
    private static List<Long> longs(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        List<Long> list = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            list.add(arr.getLong(i));
        }
        return list;
    }
}
