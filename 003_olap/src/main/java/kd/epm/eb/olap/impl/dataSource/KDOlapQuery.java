/*
 * Carries the parameters of one multidimensional query: the model, business model and dataset ids,
 * the list of sub-queries and the dimensions they use. It is Serializable, but the model cache
 * helper is transient, so after deserialization getModelCacheHelper() returns null until
 * setModelCacheHelper() is called again.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.query.IKDOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * 多维查询
 */
public class KDOlapQuery implements IKDOlapQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long busModelId;

    private Long datasetId;

    private transient IModelCacheHelper modelCacheHelper;

    /**
     * Starts as an empty mutable list; getQueries() returns this list itself, so callers add
     * sub-queries through it, while setQueries() replaces it.
     */
    private List<IKDQuery> queries = new ArrayList<>(2);

    /**
     * Same ownership as queries: the getter exposes the live list and the setter swaps it out.
     */
    private List<Dimension> useDimensions = new ArrayList<>(16);

    /**
     * The no-argument constructor leaves all three ids null.
     */
    public KDOlapQuery() {
    }

    public KDOlapQuery(Long modelId, Long busModelId, Long datasetId) {
        this.modelId = modelId;
        this.busModelId = busModelId;
        this.datasetId = datasetId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public List<IKDQuery> getQueries() {
        return queries;
    }

    public void setQueries(List<IKDQuery> queries) {
        this.queries = queries;
    }

    @Override
    public List<Dimension> getUseDimensions() {
        return useDimensions;
    }

    public void setUseDimensions(List<Dimension> useDimensions) {
        this.useDimensions = useDimensions;
    }
}
