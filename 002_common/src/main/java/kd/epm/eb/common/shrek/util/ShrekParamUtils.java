/*
 * Loads, caches and reapplies per-model cube parameters, which name the member levels that use
 * dynamic storage. getCubeParamsByCache returns a cached JSON copy when one exists. Otherwise it
 * loads the parameters through getF7Params and parseCubeParams from the parameter settings node
 * and caches the result, even when nothing is configured. updateDatasetMeta clears that cache and,
 * for non-EB models, pushes the entity dimension to OLAP so that the new levels take effect.
 * CubeParams holds the model id and the level set.
 */
package kd.epm.eb.common.shrek.util;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 数据库参数设置工具类
 */
public class ShrekParamUtils {
    private static final Log log = LogFactory.getLog(ShrekParamUtils.class);

    public static final String BUDGET_CUBE_PARAMS_CACHE = "BUDGET_CUBE_PARAMS_CACHE";

    public static final Long CUBE_PARAMS_EPM_NODE_ID = 21L;

    /**
     * 获取设置的动态存储参数
     *
     * @param modelId
     * @return
     */
    public static CubeParams getCubeParamsByCache(long modelId) {

        // The cache key is the constant followed by the model id, e.g.
        // "BUDGET_CUBE_PARAMS_CACHE42".
        String paramJson = Cache.get().get(BUDGET_CUBE_PARAMS_CACHE + modelId);
        CubeParams cubeParams;
        if (StringUtils.isEmpty(paramJson)) {
            cubeParams = getF7Params(modelId);

            // A missing or unreadable setting is cached as parameters with null levels, so later
            // calls skip the parameter query until clearCubeParamsByCache runs.
            if (cubeParams == null) {
                cubeParams = new CubeParams(modelId, null);
            }

            Cache.get().set(BUDGET_CUBE_PARAMS_CACHE + modelId, JSON.toJSONString(cubeParams));
        } else {

            cubeParams = JSON.parseObject(paramJson, CubeParams.class);
        }

        return cubeParams;
    }

    /**
     * 清理缓存
     *
     * @param modelId
     */
    public static void clearCubeParamsByCache(long modelId) {
        Cache.get().remove(BUDGET_CUBE_PARAMS_CACHE + modelId);
    }

    /**
     * 读取数据库中设置的参数
     *
     * @param modelId
     * @return
     */
    public static CubeParams getF7Params(long modelId) {
        // Ids that IDUtils.isNull rejects return null without querying.
        if (IDUtils.isNull(modelId)) {
            return null;
        }

        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-load-cubeParams.");

        CubeParams cubeParams = null;
        String paramJson = "";
        // Any exception from the query or the parse is logged and yields null; the finally block
        // logs the timing stats in either case.
        try {
            Map<String, Object> params = ParamServiceHelper.queryParamSettingMap(Long.valueOf(modelId), CUBE_PARAMS_EPM_NODE_ID);
            cubeParams = parseCubeParams(params);
        } catch (Exception ex) {

            log.error("params-parse-error", ex);

        } finally {
            stats.add("end-load-cubeParams.");
            log.info(stats.toString());
        }

        return cubeParams;
    }

    /**
     * 解析参数
     *
     * @param params
     * @return
     */
    public static CubeParams parseCubeParams(Map params) {
        if (params == null) {
            return null;
        }

        CubeParams cubeParams = null;

        // Both the "model" and the "storelevel" entries must be present; otherwise the method
        // returns null.
        Optional<Object> modelOpt = Optional.ofNullable(params.get("model"));
        Optional<Object> dimOpt = Optional.ofNullable(params.get("storelevel"));

        if (modelOpt.isPresent() && dimOpt.isPresent()) {

            Object modelValue = modelOpt.get();
            Object levelsValue = dimOpt.get();

            long modelId = 0;

            try {
                if (modelValue instanceof Map) {
                    // modelId stays 0 if the model value is not a map or its id cannot be
                    // converted.
                    modelId = IDUtils.toLong(((Map) modelValue).get("id"));
                }

            } catch (Exception ex) {
                log.error("model-parse-error:" + params);
            }

            Set<Integer> levels = new HashSet<>(32);

            try {
                // Example: "2,,3,x" gives {2, 3}, because the empty piece is skipped and "x" fails
                // on its own. A non-string value gives an empty set, so hasDynamicStore is false.
                if (levelsValue instanceof String) {
                    String[] levelStr = ((String) levelsValue).split(",");
                    int levelCount = levelStr.length;
                    for (int i = 0; i < levelCount; i++) {
                        if (StringUtils.isNotEmpty(levelStr[i])) {
                            try {
                                levels.add(Integer.valueOf(levelStr[i]));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("dimIds-parse-error:" + params);
            }

            cubeParams = new CubeParams(modelId, levels);
        }

        return cubeParams;
    }

    /**
     * 数据集同步设置
     * @param modelId
     */
    public static void updateDatasetMeta(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }

        // The cache is cleared first so that the dimension update below, and any later lookup,
        // reloads the current parameters.
        ShrekParamUtils.clearCubeParamsByCache(modelId);
        // 获取模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // For EB models only the cache is cleared; no OLAP update is made.
        if (!modelCacheHelper.getModelobj().isModelByEB()) {
            // 非EB模型, 同步动态存储参数
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelCacheHelper.getModelobj());

            try {
                // 动态存储参数同步
                ShrekOlapServiceHelper.updateDimension(modelCacheHelper.getModelobj(), datasets, SysDimensionEnum.Entity.getNumber(), config);
            } catch (Exception ex) {
                // The failure is logged and not rethrown, so the caller carries on even when the
                // OLAP update fails.
                log.error("after-save-error:", ex);
            }
        }
    }

    /**
     * 立方体参数类
     */
    public static class CubeParams {
        // 模型ID
        private long modelId;

        // 动态存储的层级
        private Set<Integer> levels;

        public CubeParams(long modelId, Set<Integer> levels) {
            this.modelId = modelId;
            this.levels = levels;
        }

        public long getModelId() {
            return modelId;
        }

        public Set<Integer> getLevels() {
            return levels;
        }

        public boolean hasDynamicStore() {
            return getLevels() != null && getLevels().size() > 0;
        }
    }
}
