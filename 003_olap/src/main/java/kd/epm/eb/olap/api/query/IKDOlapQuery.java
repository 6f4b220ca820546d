/*
 * A multidimensional query over one model, business model and dataset, made of query blocks, with
 * a model cache that callers may set and the dimensions that order result cells.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 多维查询：模型、业务模型、数据集、查询块和使用的维度
 */
public interface IKDOlapQuery {

    Long getModelId();

    Long getBusModelId();

    Long getDatasetId();

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    List<IKDQuery> getQueries();

    /** 查询结果使用的维度（顺序即单元格成员顺序） */
    List<Dimension> getUseDimensions();
}
