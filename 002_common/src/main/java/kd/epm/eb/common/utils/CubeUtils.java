/*
 * Keeps version stamps for models and dimensions in the shared cache, each under a fixed prefix
 * plus the id. A model's version is replaced by a fresh global id on every update. A dimension's
 * version is set or removed explicitly and reads as 0 when absent.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 体系（cube）和维度的版本戳，保存在分布式缓存中，用于判断本地缓存是否过期。
 */
public class CubeUtils {

    private static final String MODEL_VERSION_KEY = "CACHE_MODEL_ID";
    private static final String DIMENSION_VERSION_KEY = "CACHE_DIMENSION_ID";

    private CubeUtils() {
    }

    /** 更新体系版本，各节点的体系缓存随之失效 */
    public static Long updateCubeVersion(Long modelId) {
        // A null model id writes nothing and returns 0.
        if (IDUtils.isNull(modelId)) {
            return 0L;
        }
        long version = GlobalIdUtil.genGlobalLongId();
        Cache.get().set(MODEL_VERSION_KEY + modelId, String.valueOf(version));
        return version;
    }

    public static Long getDimensionVersionNo(Long dimId) {
        if (IDUtils.isNull(dimId)) {
            return 0L;
        }
        String version = Cache.get().get(DIMENSION_VERSION_KEY + dimId);
        if (StringUtils.isEmpty(version)) {
            return 0L;
        }
        return IDUtils.toLong(version);
    }

    public static void setDimensionVersionNo(Long dimId, Long version) {
        if (IDUtils.isNull(dimId)) {
            return;
        }
        if (version == null) {
            // A null version clears the entry, after which getDimensionVersionNo returns 0.
            Cache.get().remove(DIMENSION_VERSION_KEY + dimId);
        } else {
            Cache.get().set(DIMENSION_VERSION_KEY + dimId, String.valueOf(version));
        }
    }
}
