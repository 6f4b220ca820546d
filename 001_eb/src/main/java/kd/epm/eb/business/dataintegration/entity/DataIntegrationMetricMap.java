/*
 * Holds one multi-metric mapping from a source field to a target metric member code, and builds
 * such mappings from entry rows, one object per row.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多度量集成时，源字段到目标度量成员的映射（方案分录 metricentity）
 */
public class DataIntegrationMetricMap implements Serializable {

    public static final String ENTITYNAME = "metricentity";

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 来源字段
     */
    private String metricsource;

    /**
     * 目标度量成员编码
     */
    private String metrictarget;

    public DataIntegrationMetricMap() {
    }

    /**
     * Creates a mapping without an id, the same state that of leaves when the row has no id
     * property.
     */
    public DataIntegrationMetricMap(String metricsource, String metrictarget) {
        this.metricsource = metricsource;
        this.metrictarget = metrictarget;
    }

    /**
     * id is read only when the row's entity type declares an id property, otherwise it stays null;
     * source and target are always read.
     */
    public static DataIntegrationMetricMap of(DynamicObject dy) {
        DataIntegrationMetricMap map = new DataIntegrationMetricMap();
        if (dy.getDataEntityType().getProperties().containsKey("id")) {
            map.setId(dy.getLong("id"));
        }
        map.setMetricsource(dy.getString("metricsource"));
        map.setMetrictarget(dy.getString("metrictarget"));
        return map;
    }

    /**
     * A null collection returns the immutable Collections.emptyList, so callers that add to the
     * result must copy it first; other inputs give a new ArrayList in row order.
     */
    public static List<DataIntegrationMetricMap> of(DynamicObjectCollection list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<DataIntegrationMetricMap> result = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            result.add(of(dy));
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMetricsource() {
        return metricsource;
    }

    public void setMetricsource(String metricsource) {
        this.metricsource = metricsource;
    }

    public String getMetrictarget() {
        return metrictarget;
    }

    public void setMetrictarget(String metrictarget) {
        this.metrictarget = metrictarget;
    }
}
