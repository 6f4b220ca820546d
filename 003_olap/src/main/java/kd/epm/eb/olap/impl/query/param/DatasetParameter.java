/*
 * Dataset context for one query: the cube and dataset id, and, once builder has run, the model
 * cache, the dataset and its dimension list. builder must be called before getModelCache, because
 * the cache is null until then.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;

/**
 * 查询的数据集参数：数据集及其维度（忽略数据集时为请求使用的维度）
 */
public class DatasetParameter {

    private final IKDCube cube;

    private final Long datasetId;

    private Dataset dataset;

    private IModelCacheHelper modelCache;

    private List<Dimension> dimensions = new ArrayList<>(16);

    public DatasetParameter(IKDCube cube, Long datasetId) {
        this.cube = cube;
        this.datasetId = datasetId;
    }

    /** 按请求的模型加载数据集及其维度 */
    public DatasetParameter builder(IKDOlapRequest request) {
        modelCache = request.getOlapQuery().getModelCacheHelper();
        if (modelCache == null) {
            // When the query carries no cache, one is obtained by model id and stored back on the
            // query so later steps reuse it.
            modelCache = ModelCacheContext.getOrCreate(request.getOlapQuery().getModelId());
            request.getOlapQuery().setModelCacheHelper(modelCache);
        }
        // A null or zero id leaves the dataset null and keeps the dimensions as they were, for
        // example as given through setDimension.
        if (datasetId != null && datasetId != 0L) {
            dataset = modelCache.getDataSet(datasetId);
            // Copied into a new list so later edits do not touch the list returned by the cache.
            dimensions = new ArrayList<>(modelCache.getDimensionList(datasetId));
        }
        return this;
    }

    public IKDCube getCube() {
        return cube;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimension(List<Dimension> dimensions) {
        // Copies the given list; a null argument throws NullPointerException.
        this.dimensions = new ArrayList<>(dimensions);
    }
}
