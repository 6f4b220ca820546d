/*
 * Holds the saved settings of one data integration query: a number, three switches (schedule,
 * default display, delete old data), the dataset, business model and model ids, and a list of
 * per-dimension queries. The static factory `of` copies the scalar settings out of a
 * `DynamicObject`, reading one field key per setting. It never fills the query list, so
 * `setQueryList` must be called separately before `getQueryList` returns anything but null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataIntegrationQCondition {
    /**
     * `of` fills these from the record keys: number from "number", defShow from
     * "defaultshowstatus", delOldData from "isdeletedata" and onSchedule from "schedulestatus".
     */
    private String number;
    private boolean onSchedule;
    private boolean defShow;
    private boolean delOldData;

    private Long datasetId;

    private Long bizModelId;

    private Long modelId;//所属模型


    /**
     * Has no lazy initialisation, so it stays null until `setQueryList` is called.
     */
    private List<DataIntegrationQuery> queryList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isOnSchedule() {
        return onSchedule;
    }

    public void setOnSchedule(boolean onSchedule) {
        this.onSchedule = onSchedule;
    }

    public boolean isDefShow() {
        return defShow;
    }

    public void setDefShow(boolean defShow) {
        this.defShow = defShow;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<DataIntegrationQuery> getQueryList() {
        return queryList;
    }

    public void setQueryList(List<DataIntegrationQuery> queryList) {
        this.queryList = queryList;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * A null record returns null rather than an empty condition, so callers must check the result.
     * The ids come from "datasetid", "bizmodelid" and "modelid". The query list is left unset.
     */
    public static DataIntegrationQCondition of(DynamicObject obj) {
        DataIntegrationQCondition result = null;
        if (obj != null) {
            result = new DataIntegrationQCondition();
            result.setDatasetId(obj.getLong("datasetid"));
            result.setBizModelId(obj.getLong("bizmodelid"));
            result.setNumber(obj.getString("number"));
            result.setDefShow(obj.getBoolean("defaultshowstatus"));
            result.setDelOldData(obj.getBoolean("isdeletedata"));
            result.setOnSchedule(obj.getBoolean("schedulestatus"));
            result.setModelId(obj.getLong("modelid"));
        }
        return result;
    }
}
