/*
 * Holds one forecast result: an id and dimension hash, a name and period type, error metrics, and
 * predicted, fitted and sample series with their bp lists, plus confidence bounds, member strings,
 * a dimension view map, correlation entries, a data unit, and a status with its reason. It is a
 * plain bean with no logic. Every field starts null, and each setter stores the given reference as
 * is. Lists and maps are therefore shared with whoever set them, not copied, so changing one after
 * setting it also changes what the getters return.
 */
package kd.epm.eb.business.forecast.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class PredModel {

    /**
     * String identifier kept apart from dimHash; nothing in this class enforces that either one is
     * unique.
     */
    private String id;

    // 维度hash
    private String dimHash;

    // 预测名称
    private String name;

    // 预测周期
    private Integer periodType;

    // 平均绝对误差
    private String mae;

    // 均方误差
    private String mse;

    // 均方根误差
    private String rmse;

    // 拟合度
    private String r2;

    // 预测置信下界
    private List<Double> confidenceMinList;

    // 预测置信上界
    private List<Double> confidenceMaxList;

    // 预测数据
    private List<Double> predDataList;

    // 预测数据bp列表
    private List<Long> predIndexList;

    // 预测数据bp列表
    private List<String> predIndexNumberList;

    // 预测数据bp列表
    private List<String> predIndexNameList;

    // 拟合数据
    private List<Double> fitDataList;

    // 拟合数据bp列表
    private List<Long> fitIndexList;

    // 样本数据
    private List<Double> sampleDataList;

    // 样本数据bp列表
    private List<Long> sampleIndexList;

    // 成员字符串
    private List<String> members;

    // 维度成员视图
    private Map<String, Long> dimViewMap;

    // 相关度列表
    private List<JSONObject> corrList;

    // 数据单位
    private String dataUnit;

    // 状态
    private String status;

    // 原因
    private String reason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDimHash() {
        return dimHash;
    }

    public void setDimHash(String dimHash) {
        this.dimHash = dimHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxed Integer whose codes are not interpreted in this class; null means it was never set.
     */
    public Integer getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Integer periodType) {
        this.periodType = periodType;
    }

    /**
     * The error metrics mae, mse, rmse and r2 are held as Strings, not numbers, so any formatting
     * or rounding happens wherever they are set, and readers must parse them before comparing or
     * sorting.
     */
    public String getMae() {
        return mae;
    }

    public void setMae(String mae) {
        this.mae = mae;
    }

    public String getMse() {
        return mse;
    }

    public void setMse(String mse) {
        this.mse = mse;
    }

    public String getRmse() {
        return rmse;
    }

    public void setRmse(String rmse) {
        this.rmse = rmse;
    }

    public String getR2() {
        return r2;
    }

    public void setR2(String r2) {
        this.r2 = r2;
    }

    /**
     * The confidence bounds are separate lists from predDataList; nothing here checks that their
     * lengths or order agree with the prediction series.
     */
    public List<Double> getConfidenceMinList() {
        return confidenceMinList;
    }

    public void setConfidenceMinList(List<Double> confidenceMinList) {
        this.confidenceMinList = confidenceMinList;
    }

    public List<Double> getConfidenceMaxList() {
        return confidenceMaxList;
    }

    public void setConfidenceMaxList(List<Double> confidenceMaxList) {
        this.confidenceMaxList = confidenceMaxList;
    }

    public List<Double> getPredDataList() {
        return predDataList;
    }

    public void setPredDataList(List<Double> predDataList) {
        this.predDataList = predDataList;
    }

    /**
     * Three bp lists describe the predicted points: Long ids here, and number and name strings
     * below. This class does not keep them in step with each other or with predDataList.
     */
    public List<Long> getPredIndexList() {
        return predIndexList;
    }

    public void setPredIndexList(List<Long> predIndexList) {
        this.predIndexList = predIndexList;
    }

    public List<String> getPredIndexNumberList() {
        return predIndexNumberList;
    }

    public void setPredIndexNumberList(List<String> predIndexNumberList) {
        this.predIndexNumberList = predIndexNumberList;
    }

    public List<String> getPredIndexNameList() {
        return predIndexNameList;
    }

    public void setPredIndexNameList(List<String> predIndexNameList) {
        this.predIndexNameList = predIndexNameList;
    }

    public List<Double> getFitDataList() {
        return fitDataList;
    }

    public void setFitDataList(List<Double> fitDataList) {
        this.fitDataList = fitDataList;
    }

    /**
     * fitIndexList and sampleIndexList are the Long bp lists for the fitted and sample series, and
     * each is stored independently of its data list.
     */
    public List<Long> getFitIndexList() {
        return fitIndexList;
    }

    public void setFitIndexList(List<Long> fitIndexList) {
        this.fitIndexList = fitIndexList;
    }

    public List<Double> getSampleDataList() {
        return sampleDataList;
    }

    public void setSampleDataList(List<Double> sampleDataList) {
        this.sampleDataList = sampleDataList;
    }

    public List<Long> getSampleIndexList() {
        return sampleIndexList;
    }

    public void setSampleIndexList(List<Long> sampleIndexList) {
        this.sampleIndexList = sampleIndexList;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public Map<String, Long> getDimViewMap() {
        return dimViewMap;
    }

    public void setDimViewMap(Map<String, Long> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    /**
     * Entries are fastjson JSONObjects with no schema fixed in this class, so each reader must
     * know the keys that the producer wrote.
     */
    public List<JSONObject> getCorrList() {
        return corrList;
    }

    public void setCorrList(List<JSONObject> corrList) {
        this.corrList = corrList;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    /**
     * status and reason are free-form strings. No values are checked here, and reason carries only
     * whatever text the setting code stores beside status.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
