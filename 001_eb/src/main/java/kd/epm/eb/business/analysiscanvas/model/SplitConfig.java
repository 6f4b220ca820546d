/*
 * One separately fetched cell: model and dataset ids as strings, dimension views, and a
 * dimension-to-member map. AbstractChartDataService.processSplitConfig turns mems into query
 * dimensions. processSplitConfigResult later writes the fetched value and the metric's data type
 * into value and dt, and the list is then saved back with ModelHelper.putSplitConfigs.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 分割配置：一个单独取数的单元格（如仪表盘的刻度分段）
 */
public class SplitConfig implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String model;
    private String dataset;
    private JSONObject dimensionViews;
    /**
     * Maps dimension number to member number. An empty map makes both chart phases skip the
     * config, and any dimension it omits is filled with that dimension's none member when the
     * value is read.
     */
    private Map<String, String> mems;
    /**
     * Set from the query result; dt is set only when the metric member can be found.
     */
    private Object value;
    private String dt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public Map<String, String> getMems() {
        return mems;
    }

    public void setMems(Map<String, String> mems) {
        this.mems = mems;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
