/*
 * Works on the per-dataset cubes of a model. getConnection fetches a dataset's cube connection and
 * opens it. updateDimension uses one such connection per dataset to push a dimension's members
 * through the dynamic-calc service and closes each connection afterwards. deleteData builds a
 * member range and passes it, with the dataset's cube number, to the delete DAO. Both operations
 * return quietly when their input is missing instead of throwing.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 按数据集划分 cube 的多维数据库操作（非 EB 体系）
 */
public class ShrekOlapServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekOlapServiceHelper.class);

    private ShrekOlapServiceHelper() {
    }

    /** 数据集 cube 的连接（已打开） */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        OlapConnection conn = ConnectionManager.getInstance().getConnection(model, dataset);
        // The connection is returned open, and the caller must close it, as updateDimension does
        // in its finally block.
        conn.Open();
        return conn;
    }

    /**
     * 把维度成员的存储方式、汇总关系同步到各数据集的 cube
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, ShrekConfig config) {
        // A null config means sync. Only a config with dynamic-calc sync turned off skips the
        // work, as does a null model or an empty dataset list.
        if (model == null || datasets == null || datasets.isEmpty() || (config != null && !config.isSyncDynamicCalc())) {
            return;
        }
        // The dimension is resolved once, and all its members are sent to every dataset's cube.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return;
        }
        for (Dataset dataset : datasets) {
            OlapConnection conn = null;
            // Each dataset has its own try block, so a failure is logged and the loop moves on to
            // the next dataset, and no error reaches the caller.
            try {
                conn = getConnection(model, dataset);
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, ShrekOlapUtils.getCubeNumber(dataset),
                        dimNumber, dimension.getAllMembers());
            } catch (Exception e) {
                log.error("updateDimension error. dataset = " + dataset.getNumber(), e);
            } finally {
                // conn is still null when getConnection itself failed, so close is then called
                // with null.
                ShrekOlapUtils.close(conn);
            }
        }
    }

    /**
     * 删除数据集 cube 中某个度量成员在给定范围内的数据
     */
    public static void deleteData(Long modelId, Long datasetId, Map<String, Set<String>> memberMap, String metricMember) {
        // With an empty memberMap the DAO is never called, so a delete without any range does
        // nothing.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(datasetId) || memberMap == null || memberMap.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dataset dataset = modelCache.getDataSet(datasetId);
        if (dataset == null) {
            return;
        }
        // This shallow copy keeps the caller's map free of the metric entry, but the member sets
        // inside are still shared.
        Map<String, Set<String>> range = new HashMap<>(memberMap);
        if (metricMember != null) {
            Set<String> metrics = new HashSet<>(1);
            metrics.add(metricMember);
            // The single metric replaces any metric set already in the range. For example,
            // memberMap with Metric→{m1,m2} and metricMember m3 deletes only m3.
            range.put(SysDimensionEnum.Metric.getNumber(), metrics);
        }
        BgmdShrekDao.getInstance().delete(modelCache.getModelobj(), ShrekOlapUtils.getCubeNumber(dataset), range);
    }
}
