/*
 * Tracks cancelled rule-execution task logs in a shared distributed cache so that running work can
 * stop once its log is cancelled. All state lives under one cache key as a JSON set of ids, and
 * the singleton keeps no fields of its own. Callers mark ids with cacheCancelTaskLogIds, poll with
 * judgeTaskCancel or taskLogIsCancel during execution, and clear an id with
 * removeCancelTaskLogIdCache.
 */
package kd.epm.eb.common.report.ruleexec;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

public class RuleCaseExecExceptionHelper {
    private static final Log log = LogFactory.getLog(RuleCaseExecExceptionHelper.class);

    /**
     * Single key in the "epm" sessionless cache whose value is the whole cancelled-id set
     * serialized as JSON.
     */
    private static final String cancelTaskLogCacheKey = "epm-eb-reportRuleTaskLogCancelIds";
    private static final RuleCaseExecExceptionHelper instance = new RuleCaseExecExceptionHelper();
    public static RuleCaseExecExceptionHelper getInstance(){
       return instance;
    }
    /**
     * judge task is canceled
     */
    public void judgeTaskCancel(Long taskLogId){
        // An id that IDUtils treats as empty is skipped with a log line and never raises
        // cancellation.
        if(IDUtils.isEmptyLong(taskLogId)){
            log.info("taskLogId is empty.");
            return;
        }
        if(this.taskLogIsCancel(taskLogId)){//log cancel
            log.info("---export judgeTaskCancel taskLogIsCancel");
            // Cancellation is reported by throwing, so the caller's work stops at this call.
            throw new RuleCaseExecCancelException("export id " + taskLogId + " is canceled.");
        }
    }
    /**
     * 取消的任务记录存入缓存
     */
    public void cacheCancelTaskLogIds(Set<Long> taskLogIds){
        if(CollectionUtils.isEmpty(taskLogIds)){
            return;
        }
        // Copied so the merge does not change the caller's set.
        Set<Long> toCacheLogIds = new HashSet<>(taskLogIds);
        Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
        if(CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache)){
            // Merging keeps earlier cancellations: cached {3} plus new {5} is written back as
            // {3,5}, with a timeout of 60*60*24 = 86400.
            toCacheLogIds.addAll(cancelTaskLogIdsFromCache);
        }
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cancelTaskLogCacheKey, SerializationUtils.toJsonString(toCacheLogIds), 60 * 60 * 24);
    }

    /**
     * 从缓存中获取取消的任务id集合
     */
    public Set<Long> getCancelTaskLogIdsFromCache(){
        Set<Long> result = new HashSet<>(16);
        String cancelLogIdsFromCache = (String)CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").get(cancelTaskLogCacheKey);
        // A missing or blank entry yields an empty set, never null.
        if(StringUtils.isNotBlank(cancelLogIdsFromCache)){
            result.addAll((Collection) SerializationUtils.fromJsonString(cancelLogIdsFromCache, Set.class));
        }
        return result;
    }

    /**
     * 移除取消记录的缓存
     */
    public void removeCancelTaskLogIdCache(Long taskLogId){
        if(IDUtils.isEmptyLong(taskLogId)){
            return;
        }
        Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
        if(CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache)){
            cancelTaskLogIdsFromCache.removeIf(t->t.equals(taskLogId));
            // overwrite directly: merging with the cached set would bring the removed id back
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("epm").put(cancelTaskLogCacheKey, SerializationUtils.toJsonString(cancelTaskLogIdsFromCache), 60 * 60 * 24);
        }
    }
    /**
     * export task is canceled
     */
    public boolean taskLogIsCancel(Long taskLogId){
        if(IDUtils.isEmptyLong(taskLogId)){
            log.info("taskLogId is empty.");
            return false;
        }
        Set<Long> cancelTaskLogIdsFromCache = getCancelTaskLogIdsFromCache();
        // Only an exact id in the cached set counts as cancelled; an empty cache returns false.
        return CollectionUtils.isNotEmpty(cancelTaskLogIdsFromCache) && cancelTaskLogIdsFromCache.contains(taskLogId);
    }
}
