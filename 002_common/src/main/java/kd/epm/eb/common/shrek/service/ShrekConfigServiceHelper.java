/*
 * Builds the default structure-sync config for a model: a ShrekConfig keyed by the model id, with
 * dynamic store turned on only when the model's cached cube parameters exist and report one. A
 * null model or id gives a config with a null id and dynamicStore left at its default.
 */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * 多维数据库结构同步配置
 */
public class ShrekConfigServiceHelper {

    private ShrekConfigServiceHelper() {
    }

    /**
     * 体系的默认配置：按体系参数（存储层级）决定是否启用动态存储
     */
    public static ShrekConfig getDefaultConfig(Model model) {
        ShrekConfig config = new ShrekConfig(model == null ? null : model.getId());
        if (model != null && model.getId() != null) {
            ShrekParamUtils.CubeParams params = ShrekParamUtils.getCubeParamsByCache(model.getId());
            config.setDynamicStore(params != null && params.hasDynamicStore());
        }
        return config;
    }
}
