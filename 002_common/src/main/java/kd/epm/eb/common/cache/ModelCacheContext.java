/*
 * Hands out IModelCacheHelper objects for a model id from two cache tiers. The first is a
 * per-thread HashMap; the second is a shared Guava LoadingCache holding at most 16 models, each
 * expiring two hours after last access. Keys combine the model id with the cluster name and the
 * request account id, so each account gets its own entry. A lookup on a thread-map miss reads the
 * shared cache, and rebuilds the model when the request language or the stored cube version
 * differs from the model's own. The thread map persists until remove, removeModel or
 * removeAllModel clears it.
 */
package kd.epm.eb.common.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationCache;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

public class ModelCacheContext {
    public static final Log log = LogFactory.getLog(ModelCacheContext.class);
    public static final long MODEL_MAX_SIZE = 16L;
    public static final long MODEL_OVER_TIME = 2L;
    /**
     * Example: cluster c1 and account 42 give "c1.42".
     */
    public static String getAcctId() {
        return Instance.getClusterName() + '.' + RequestContext.get().getAccountId();
    }

    /**
     * Example: id 100 gives "100.c1.42". This is the form that getBaseDataId parses back.
     */
    public static String getAcctId(@NotNull Long baseDataId) {
        return String.valueOf(baseDataId) + '.' + Instance.getClusterName() + '.' + RequestContext.get().getAccountId();
    }

    public static Long getBaseDataId(@NotNull String accountId) {
        // Splits on literal dots and needs exactly three parts, so a cluster name or account id
        // containing a dot makes the key fail.
        String[] tmpStr = accountId.split("\\.");
        if (tmpStr.length == 3) {
            return IDUtils.toLong(tmpStr[0]);
        }
        throw new KDBizException(ResManager.loadKDString("体系初始化错误", "ModelCacheContext_0", "epm-eb-common"));
    }

    /**
     * On a miss, the loader turns the key back into a model id and builds the model.
     */
    public static volatile LoadingCache<String, Model> models = CacheBuilder.newBuilder()
            //只能存16个模型
            .maximumSize(MODEL_MAX_SIZE)
            .expireAfterAccess(MODEL_OVER_TIME, TimeUnit.HOURS)
            .build(new CacheLoader<String, Model>() {
                @NotNull
                @Override
                public Model load(String modelKey) {
                    return initModel(modelKey);
                }
            });

    static {
        try {
            // Runs cleanUp every 30 minutes, starting 10 minutes after class initialisation, so
            // expired entries are dropped even while the cache sees no traffic.
            ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutor.scheduleAtFixedRate(() -> {
                log.info("定时清理体系缓存");
                models.cleanUp();
            },10L,30L,TimeUnit.MINUTES);
        } catch (Exception e) {
            log.warn("定时清理体系缓存任务失败",e);
        }
    }

    protected static LoadingCache<String, Model> getModels() {
        return models;
    }

    /**
     * Once a key is in this map, getOrCreate(Long) returns its Model without rechecking language
     * or version.
     */
    private static volatile ThreadLocal<Map<String, Model>> current = new ThreadLocal<>();

    public static ThreadLocal<Map<String, Model>> getCurrent() {
        return current;
    }

    public static void remove() {
        ModelCacheContext.getCurrent().remove();
        DimRelationCache.removeThreadLocal();
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        Map<String, Model> _models = ModelCacheContext.getCurrent().get();
        if (_models == null) {
            _models = ModelCacheContext.getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                ModelCacheContext.getCurrent().set(_models);
            }
        }
        // Only the thread's first request for a key reaches the shared cache and its checks. A new
        // helper wraps the model on every call.
        Model model = _models.computeIfAbsent(ModelCacheContext.getAcctId(modelId), f -> ModelCacheContext._getOrCreate(modelId, false));
        return new ModelCacheHelper(model);
    }

    /**
     * Synchronized on the class, so forced rebuilds are serialized with each other and with
     * reBuilderModel. The plain getOrCreate(Long) is not synchronized.
     */
    public static synchronized IModelCacheHelper getOrCreate(Long modelId, boolean reBuilder) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        if (reBuilder) {
            //当reBuilder=true时，清除原model数据，重建一个对象
            removeModel(modelId);
            CubeUtils.updateCubeVersion(modelId);
            // removeModel has just removed this thread's whole map, so it is created again here.
            Map<String, Model> _models = ModelCacheContext.getCurrent().get();
            if (_models == null) {
                _models = new HashMap<>();
                ModelCacheContext.getCurrent().set(_models);
            }
            // Passing true skips the shared-cache read; reBuilderModel also stores the new model
            // in the shared cache.
            _models.put(ModelCacheContext.getAcctId(modelId), _getOrCreate(modelId, true));
            return new ModelCacheHelper(_models.get(ModelCacheContext.getAcctId(modelId)));
        }
        else {
            return getOrCreate(modelId);
        }
    }

    private static Model _getOrCreate(Long modelId, boolean reBuilder) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        if (reBuilder) {
            Model model= reBuilderModel(modelId);
            return model;
        }
        Model model;
        try {
            // A checked loader failure arrives as ExecutionException. Runtime ones, such as the
            // KDBizException from initModel, surface as Guava's UncheckedExecutionException and
            // pass through uncaught.
            model = getModels().get(ModelCacheContext.getAcctId(modelId));
            model.setCheckVersion(true);
        } catch (ExecutionException ex) {
            log.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        // A model cached under another request language is rebuilt and replaces the shared entry.
        if (RequestContext.get().getLang() != model.getLang()) {
            model= reBuilderModel(modelId);
            return model;
        }
        //通过cube中的model,校验当前模型
        Long versionNo= getCubeVersion(modelId);
        if (versionNo.compareTo(model.getVersion()) != 0) {
            model= reBuilderModel(modelId);

        }
        return model;
    }

    private static synchronized Model reBuilderModel(Long modelId) {
        if (modelId == null || modelId == 0) {
            throw new KDBizException("getOrCreate error.(modelId is null)");
        }
        Model model = ModelCacheContext.initModel(modelId);
        // Overwrites whatever the shared cache held for this account key.
        getModels().put(ModelCacheContext.getAcctId(modelId), model);
        return model;
    }

    /**
     * 初始化模型
     *
     * @param modelKey key
     * @return Model 模型
     */
    private static Model initModel(@NotNull String modelKey) {
        // Example: key "100.c1.42" yields model id 100.
        return ModelCacheContext.initModel(IDUtils.toLong(ModelCacheContext.getBaseDataId(modelKey)));
    }

    private static Model initModel(@NotNull Long modelId) {
        Model model = ModelCacheServiceHelper.getInstance().initModel(modelId);
        // Turning null into an exception keeps null out of both cache tiers.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系初始化错误", "ModelCacheContext_0", "epm-eb-common"));
        }
        return model;
    }

    /**
     * Clears this thread's entire map, not just this model, then invalidates the shared entry for
     * the current account. Maps on other threads keep their Model.
     */
    public static void removeModel(@NotNull Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        ModelCacheContext.getCurrent().remove();
        getModels().invalidate(ModelCacheContext.getAcctId(modelId));
        getModels().cleanUp();
    }

    /**
     * Drops shared entries for every account, not only the current one.
     */
    public static void removeAllModel() {
        ModelCacheContext.getCurrent().remove();
        getModels().invalidateAll();
        getModels().cleanUp();
    }

    public static final Long DEFAULT_VERSION = 0L;

    public static Long getCubeVersion(@NotNull Long cubeId) {
        if (IDUtils.isNull(cubeId)) {
            return DEFAULT_VERSION;
        }
        Long version= DEFAULT_VERSION;
        // An unparsable cached string is logged and the default of 0 is kept.
        String versionStr = Cache.get().get("CACHE_MODEL_ID" + cubeId);
        if (StringUtils.isNotEmpty(versionStr)) {
            try {
                version = Long.valueOf(versionStr);
            } catch (Throwable ex) {
                log.error("tranToLong-error", ex);
            }
        }
        // The t_eb_model fversion column is read only when IDUtils.isNotNull rejects the cached
        // value. If no row matches, the current value is returned.
        if (IDUtils.isNotNull(version)) {
            return version;
        }
        try (DataSet ds = DB.queryDataSet("queryCubeVersion",BgBaseConstant.epm, "select fversion from t_eb_model where fid = ?", new Object[]{cubeId})) {
            if (ds != null && ds.hasNext()) {
                version = ds.next().getLong("fversion");
            }
        }
        return version;
    }
}
