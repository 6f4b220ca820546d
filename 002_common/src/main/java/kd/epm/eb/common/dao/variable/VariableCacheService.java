/*
 * Keeps each model's variable definitions in a local in-memory cache and keeps the nodes in step
 * through a version string held in the shared Cache. The first access for a model loads its
 * variables through initCache and stamps them with the current shared version. Later lookups
 * compare that stamp with the shared version and reload the entry when the two differ. clearCache
 * deletes the shared version and the local entry, so any node holding an older stamp will reload.
 * A background task periodically evicts expired entries.
 */
package kd.epm.eb.common.dao.variable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.var.ReportVarUtil;

import org.jetbrains.annotations.NotNull;

public class VariableCacheService {


    private static final Log log = LogFactory.getLog(VariableCacheService.class);
    public static final String CACHE_VARIABLE_GRAPHNODE_VERSION_KEY = "epm:cacheVariable:v";

    /**
     * 缓存模型最大数量
     */
    private static final long MODEL_MAX_SIZE = 16L;
    /**
     * 缓存模型过期时间,2小时
     */
    private static final long MODEL_OVER_TIME = 2L;
    /**
     * 创建静态内部类
     * 使用静态内部类而不是使用单例类的好处是可以延迟加载，即只有在获取实例对象的时候才会创建单例对象，
     * 而饿汉单例模式是直接创建。
     */
    private static class InnerClass {
        /**
         * Holder idiom: the JVM creates the instance once, on first call to getInstance, and class
         * initialization makes this thread-safe.
         */
        private static VariableCacheService instance = new VariableCacheService();
    }

    /**
     * 获取单例对象实例
     */
    public static VariableCacheService getInstance(){
        return InnerClass.instance;
    }

    /**
     * Static and shared by every caller; holds at most 16 models, drops a model 2 hours after its
     * last access, and loads misses through getInstance().initCache.
     */
    private static LoadingCache<Long, VariableCacheContext> caches = CacheBuilder.newBuilder()
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS).build(new CacheLoader<Long, VariableCacheContext>() {
                @Override
                public VariableCacheContext load(Long bizModelId) {
                    return getInstance().initCache(bizModelId);
                }
            }
     );

    static {
        // 定时清理
        try {
            // Guava expires entries lazily during cache operations, so this task calls cleanUp
            // every 30 minutes, after a 10-minute delay, to evict them even while the cache is
            // idle.
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理规则缓存");
                caches.cleanUp();
            }, 10, 30, TimeUnit.MINUTES);
        } catch (Exception e) {
            // 不抛出异常
            log.warn("定时清理规则缓存任务失败", e);
        }
    }

    public VariableCacheContext listVariableFromLocalCache(Long modelId) {
        VariableCacheContext cacheContext;
        try{
            // Loads through initCache on a miss; checked loader failures come as
            // ExecutionException and are rethrown as KDBizException, while unchecked ones such as
            // initCache's NullPointerException propagate as Guava's UncheckedExecutionException.
            cacheContext = caches.get(modelId);
        }catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

        // If the shared key is absent, for example after clearCache, a new version is created
        // here, which cannot match the cached stamp and so forces a reload.
        String versionNum = getVersionFromRedis(modelId);
        // 本地缓存版本与redis版本不一致时重新加载
        if(cacheContext != null && !cacheContext.getVersionId().equals(versionNum)){
            // With the default reload, refresh runs initCache again, so the next get returns a
            // context stamped with the new shared version; e.g. stamp "A" against shared "B"
            // yields a context stamped "B".
            caches.refresh(modelId);
            try{
                cacheContext = caches.get(modelId);
            }catch (ExecutionException ex) {
                log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        if(cacheContext != null){
            return  cacheContext;
        }
        return  new VariableCacheContext();
    }

    /**
     * 拼接redis的key值
     */
    private String getCacheKey(Long modelId) {
        // For model 100 this gives "epm:cacheVariable:v100v3".
        return CACHE_VARIABLE_GRAPHNODE_VERSION_KEY + modelId + "v" + 3;
    }

    public VariableCacheContext initCache(@NotNull Long bizModelId) {
        // A null id also fails here with NullPointerException, because comparing with 0L unboxes
        // it.
        if (bizModelId == 0L) {
            throw new NullPointerException("getFromCache error.(bizModelId is null)");
        }

        VariableCacheContext variableCacheContext = new VariableCacheContext();

        // The version is read before the variables are queried, so a version bump during the query
        // leaves the older stamp, and the next lookup reloads.
        String versionNum = getVersionFromRedis(bizModelId);
        log.info("规则缓存版本号："+versionNum);
        variableCacheContext.setVersionId(versionNum);

        Map<String, VariableDto> variableDtoMap = ReportVarUtil.queryAllVariable(bizModelId);
        variableCacheContext.setVariableDtoMap(variableDtoMap);

        return variableCacheContext;
    }

    /**
     * 从redis获取版本号，不存在时生成并写入
     */
    private String getVersionFromRedis(Long modelId) {
        String versionStr = Cache.get().get(getCacheKey(modelId));
        if (StringUtils.isNotEmpty(versionStr)) {
            return versionStr;
        }else {
            String newVersionNum = DBServiceHelper.genStringId();
            Cache.get().set(getCacheKey(modelId), newVersionNum);
            return newVersionNum;
        }

    }

    /**
     * 清除缓存
     */
    public void clearCache(Long modelId) {
        // Removing the shared key makes the next version read on any node create a fresh id, which
        // invalidates every node's cached stamp.
        if (modelId == null) return;
        Cache.get().remove(getCacheKey(modelId));
        caches.invalidate(modelId);
    }

}
