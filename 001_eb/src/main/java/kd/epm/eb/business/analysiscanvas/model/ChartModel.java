/*
 * Chart card model. On top of the BaseModel fields it adds the chart type, a drill member, a list
 * of series configurations, and the series values as ChartSerialModel entries.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表卡片模型
 */
public class ChartModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String type;
    private String drillMem;
    /**
     * Each entry configures its series and category dimensions separately.
     */
    private List<ChartConfigModel> chartConfig;
    /**
     * One entry per series, each with its own list of axis points.
     */
    private List<ChartSerialModel> serVals;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDrillMem() {
        return drillMem;
    }

    public void setDrillMem(String drillMem) {
        this.drillMem = drillMem;
    }

    public List<ChartConfigModel> getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(List<ChartConfigModel> chartConfig) {
        this.chartConfig = chartConfig;
    }

    public List<ChartSerialModel> getSerVals() {
        return serVals;
    }

    public void setSerVals(List<ChartSerialModel> serVals) {
        this.serVals = serVals;
    }
}
