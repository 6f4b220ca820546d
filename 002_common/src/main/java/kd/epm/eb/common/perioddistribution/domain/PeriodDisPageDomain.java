package kd.epm.eb.common.perioddistribution.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The area selected for period distribution: index of the period and metric dimensions in a cell, the top period, its leaf periods in order, and the cells (member numbers in dataset dimension order) under the top period.
 */
public class PeriodDisPageDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer periodIndex = -1;
    private Integer metricIndex = -1;
    private String topPeriodNumber;
    private List<PeriodDisPeriodInfo> periodInfos = new ArrayList<>(16);
    private List<String[]> cells = new ArrayList<>(16);

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(Integer periodIndex) {
        this.periodIndex = periodIndex;
    }

    public Integer getMetricIndex() {
        return metricIndex;
    }

    public void setMetricIndex(Integer metricIndex) {
        this.metricIndex = metricIndex;
    }

    public String getTopPeriodNumber() {
        return topPeriodNumber;
    }

    public void setTopPeriodNumber(String topPeriodNumber) {
        this.topPeriodNumber = topPeriodNumber;
    }

    public List<PeriodDisPeriodInfo> getPeriodInfos() {
        return periodInfos;
    }

    public void setPeriodInfos(List<PeriodDisPeriodInfo> periodInfos) {
        this.periodInfos = periodInfos;
    }

    public List<String[]> getCells() {
        return cells;
    }

    public void setCells(List<String[]> cells) {
        this.cells = cells;
    }
}
