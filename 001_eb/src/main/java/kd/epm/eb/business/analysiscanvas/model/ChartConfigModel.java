/*
 * Serializable bean for one chart configuration in ChartModel's chartConfig list. It names the
 * series dimension and its members and the category dimension and its members, lists the remaining
 * dimensions as DimensionModel entries, and keeps its own dimension-view JSON.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 图表的一组系列配置：系列维度及成员、分类维度及成员、其他维度
 */
public class ChartConfigModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Dimension whose members in serMems each give one series.
     */
    private String serDim;
    private List<MemberModel> serMems;
    /**
     * Dimension whose members in catMems give the category axis.
     */
    private String catDim;
    private List<MemberModel> catMems;
    /**
     * Each entry carries its own member list and single-member flag.
     */
    private List<DimensionModel> dims;
    private JSONObject dimensionViews;

    public String getSerDim() {
        return serDim;
    }

    public void setSerDim(String serDim) {
        this.serDim = serDim;
    }

    public List<MemberModel> getSerMems() {
        return serMems;
    }

    public void setSerMems(List<MemberModel> serMems) {
        this.serMems = serMems;
    }

    public String getCatDim() {
        return catDim;
    }

    public void setCatDim(String catDim) {
        this.catDim = catDim;
    }

    public List<MemberModel> getCatMems() {
        return catMems;
    }

    public void setCatMems(List<MemberModel> catMems) {
        this.catMems = catMems;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }
}
