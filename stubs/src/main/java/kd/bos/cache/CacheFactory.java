/* Stand-in for the Kingdee Cosmic platform class kd.bos.cache.CacheFactory: hands out the caches. All of them are
   in-process here: the "distributed" caches are maps shared by every thread of this JVM, the temp file cache keeps
   files in a temp folder and names them by url. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region == null ? "" : region, DistributeSessionlessCache::new);
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
