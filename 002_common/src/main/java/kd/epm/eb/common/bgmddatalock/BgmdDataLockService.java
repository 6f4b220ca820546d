/*
 * Hands callers a data-lock cache for a model. The cache wraps a checker built by DataLockService,
 * and a missing checker reads as empty, so every check on it answers false. Each call builds a new
 * checker, so nothing is kept between calls.
 */
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.DetailCase;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据锁定服务：按体系和业务模型取锁定缓存（锁定规则见 {@link DataLockService}）。
 */
public class BgmdDataLockService {

    private static final BgmdDataLockService INSTANCE = new BgmdDataLockService();

    public static BgmdDataLockService getInstance() {
        return INSTANCE;
    }

    private BgmdDataLockService() {
    }

    /**
     * @param modelId    体系id
     * @param bizModelId 业务模型id，为空时取全部锁定方案
     */
    public IBgmdDataLockCache getDataLockCache(Long modelId, Long bizModelId) {
        // Without a model there is nothing to load; the null checker makes the cache empty and
        // never locked.
        if (IDUtils.isNull(modelId)) {
            return new DataLockCache(null);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // bizModelId passes straight through. A null or 0 value keeps every case of the model.
        return new DataLockCache(DataLockService.getInstance().loadChecker(modelCache, bizModelId));
    }

    /**
     * @param datasetId 数据集id，按其业务模型取锁定方案
     */
    public IBgmdDataLockCache getDataLockCache(IModelCacheHelper modelCache, Long datasetId) {
        // Resolves the dataset's business model. A null dataset becomes 0, which keeps all cases.
        Long bizModelId = IDUtils.isNull(datasetId) ? 0L : modelCache.getBusModelByDataSet(datasetId);
        return new DataLockCache(DataLockService.getInstance().loadChecker(modelCache, bizModelId));
    }

    private static class DataLockCache implements IBgmdDataLockCache {

        private final IDataLockChecker checker;

        DataLockCache(IDataLockChecker checker) {
            this.checker = checker;
        }

        @Override
        public boolean isEmpty() {
            // A null checker counts as empty, so the two isDataLock methods never dereference it.
            return checker == null || checker.isEmpty();
        }

        @Override
        public boolean isDataLock(Map<String, String> memberMap) {
            return !isEmpty() && checker.isDataLock(memberMap);
        }

        @Override
        public boolean isDataLock(String[] members) {
            // Positional form, as read by the two calls below: index 0 period, 1 version, 2 data
            // type, 3 audit trail, 4 entity. An array of fewer than five entries is never locked.
            // E.g. {P1, V1, D1, A1, E1} looks up case V1!D1!A1 and checks pair E1!P1.
            if (isEmpty() || members == null || members.length < 5) {
                return false;
            }
            DetailCase detailCase = checker.getCase(members[1], members[2], members[3]);
            return checker.checkLock(detailCase, members[4], members[0]);
        }
    }
}
