/*
 * Holds one merged fetch request. Model id, dataset id and dimension-view map identify the request
 * and are fixed at construction. queryDim collects dimension-to-member sets from every card that
 * shares that identity and is changed in place through its getter. queryResult is replaced through
 * the setter once the cells are fetched, and cards then read their values from it by MembersKey.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * 一次取数：同一体系、数据集、维度视图的卡片合并为一个查询
 */
public class QueryDto {

    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Long> viewMap;
    private final Map<String, Set<String>> queryDim = new HashMap<>(16);
    private Map<MembersKey, BGCell> queryResult = new HashMap<>(16);

    public QueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        // A null view map becomes an empty map, so QueryDtoHelper's equals comparison never meets
        // a null.
        this.viewMap = viewMap == null ? new HashMap<>(0) : viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public Map<String, Set<String>> getQueryDim() {
        return queryDim;
    }

    public Map<MembersKey, BGCell> getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(Map<MembersKey, BGCell> queryResult) {
        this.queryResult = queryResult;
    }

    @Override
    public String toString() {
        return "QueryDto{modelId=" + modelId + ", datasetId=" + datasetId + ", viewMap=" + viewMap
                + ", queryDim=" + queryDim + ", resultSize=" + queryResult.size() + "}";
    }
}
