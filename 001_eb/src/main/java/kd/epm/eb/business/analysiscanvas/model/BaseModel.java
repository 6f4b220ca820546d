/*
 * Serializable base for card models, such as ChartModel. It holds the model and dataset ids as
 * strings, a dimension-view JSON, and the list of changed cells.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 卡片模型的公共部分：体系、数据集、维度视图和修改过的单元格
 */
public class BaseModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parsed with IDUtils.toLong by PredictItemService when the model cache is looked up.
     */
    private String model;
    private String dataset;
    private JSONObject dimensionViews;
    /**
     * Each map describes one changed cell. PredictItemService.merge turns each map into a member
     * key, so two maps with the same key replace each other.
     */
    private List<Map<String, Object>> changeMembers;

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

    public List<Map<String, Object>> getChangeMembers() {
        return changeMembers;
    }

    public void setChangeMembers(List<Map<String, Object>> changeMembers) {
        this.changeMembers = changeMembers;
    }
}
