/*
 * Singleton ICache backed by the platform's distributed sessionless cache in region "epm". Values
 * are stored as strings with an expiry and are read back via toString. A null key makes each
 * operation a no-op or return null, and setting a null value deletes the key.
 */
package kd.epm.eb.common.utils.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * EB 使用的分布式缓存，基于平台的 DistributeSessionlessCache（区域 "epm"）。
 */
public class Cache implements ICache {

    private static final Log log = LogFactory.getLog(Cache.class);

    private static final String REGION = "epm";

    /** 默认过期时间：1天 */
    private static final int DEFAULT_TIMEOUT_SECONDS = 24 * 60 * 60;

    /**
     * Created eagerly and shared. The instance holds no state, because the region cache is looked
     * up from the factory on each call.
     */
    private static final Cache INSTANCE = new Cache();

    public static ICache get() {
        return INSTANCE;
    }

    private Cache() {
    }

    private DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    @Override
    public String get(String key) {
        if (key == null) {
            return null;
        }
        Object value = getCache().get(key);
        // A missing key reads as null; any other stored value comes back as its toString.
        return value == null ? null : value.toString();
    }

    /**
     * The two-argument set uses the default expiry of 24*60*60 = 86400 seconds, one day.
     */
    @Override
    public void set(String key, String value) {
        set(key, value, DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void set(String key, String value, int timeout, TimeUnit unit) {
        if (key == null) {
            return;
        }
        // Storing null deletes the key, so a later get returns null rather than a stale value.
        if (value == null) {
            remove(key);
            return;
        }
        // Converts the timeout to whole seconds with a floor of one. For example 500 ms becomes 0
        // seconds by toSeconds and is raised to 1, so an entry never gets a zero expiry.
        int seconds = (int) Math.max(1L, unit.toSeconds(timeout));
        getCache().put(key, value, seconds);
        if (log.isDebugEnabled()) {
            log.debug("cache set " + key);
        }
    }

    @Override
    public void remove(String key) {
        if (key == null) {
            return;
        }
        getCache().remove(key);
    }
}
