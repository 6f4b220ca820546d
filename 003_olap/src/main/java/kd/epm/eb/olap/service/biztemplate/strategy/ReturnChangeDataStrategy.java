/*
 * Two-step, stateful helper around a server-side calculation. queryBefore stores the calculation
 * range and, when change data is wanted, a snapshot of its cells. getChangeData queries the same
 * range again and returns either all current cells or only those that differ from the snapshot,
 * matched by the dataset's dimensions. Calling getChangeData before queryBefore throws
 * IllegalStateException.
 */
package kd.epm.eb.olap.service.biztemplate.strategy;

import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 服务端计算前后的数据对比：计算前查询快照，计算后返回变化的单元格（或计算范围的全部单元格）
 */
public class ReturnChangeDataStrategy {

    private final boolean returnChangeData;

    private QueryRequest request;

    /**
     * Stays null when returnChangeData is false, because no snapshot is taken then.
     */
    private List<BGCell> beforeCells;

    public ReturnChangeDataStrategy(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    /** 记录计算范围，需要返回变化数据时保存计算前的数据 */
    public void queryBefore(QueryRequest request) {
        this.request = request;
        if (returnChangeData) {
            beforeCells = OlapManager.getInstance().queryList(request);
        }
    }

    /** 计算后的数据：需要返回变化数据时只返回与计算前不同的单元格 */
    public List<BGCell> getChangeData() {
        if (request == null) {
            throw new IllegalStateException("queryBefore must be called first");
        }
        // Queried afresh on each call, so repeated calls all compare against the one snapshot from
        // queryBefore.
        List<BGCell> afterCells = OlapManager.getInstance().queryList(request);
        if (!returnChangeData) {
            return afterCells;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
        return AlgoCalcUtils.getChangeCell(beforeCells, afterCells, dimensionList);
    }
}
