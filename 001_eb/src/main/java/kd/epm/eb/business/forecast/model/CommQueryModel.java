/*
 * A plain holder for forecast query settings: model, dataset, canvas and sandbox ids, data unit,
 * rounding setting, a confidence flag and a per-dimension map, each read and written through its
 * own getter and setter.
 */
package kd.epm.eb.business.forecast.model;

import java.util.Map;

public class CommQueryModel {

    // 模型id
    private Long modelId;
    // 数据集id
    private Long datasetId;
    private Long canvasId;
    // 沙盘方案id
    private Long sandboxId;
    // 单位
    private String dataUnit;
    // 取整设置
    private String unitSetting;
    // 置信区间
    private Boolean confidence;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(Long sandboxId) {
        this.sandboxId = sandboxId;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getUnitSetting() {
        return unitSetting;
    }

    public void setUnitSetting(String unitSetting) {
        this.unitSetting = unitSetting;
    }

    /**
     * Boxed Boolean, so it is null until set; any caller that unboxes it must handle that case
     * first.
     */
    public Boolean getConfidence() {
        return confidence;
    }

    public void setConfidence(Boolean confidence) {
        this.confidence = confidence;
    }

    /**
     * Keys are Strings and values Longs; the setter keeps the caller's map reference, so later
     * edits by that caller show through here.
     */
    public Map<String, Long> getDimView() {
        return dimView;
    }

    public void setDimView(Map<String, Long> dimView) {
        this.dimView = dimView;
    }

    // 维度视图
    private Map<String, Long> dimView;
}
