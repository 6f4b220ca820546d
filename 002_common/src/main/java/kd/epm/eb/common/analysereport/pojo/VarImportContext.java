/*
 * Import-side state for the field deserializers. It holds per-key maps from a sequential index to
 * the code read from the file, plus the biz model, the replace flag, the model cache helper, the
 * current user and time, and the success and total counts. The model ID is not stored but read
 * from the cache helper.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;

public class VarImportContext {

    private Long bizModelId;
    private boolean isReplace;

    private IModelCacheHelper modelCacheHelper;

    private VarDataCount varDataCount = new VarDataCount();
    // 基础资料标识 -> {序号: 编码}
    public Map<String, Map<Long, String>> indexNumberMap = new HashMap<>(16);

    private Long currentUser;
     private Date currentTime;

    /**
     * setModelCacheHelper must be called first. With no helper, this call throws a
     * NullPointerException.
     */
    public Long getModelId(){
       return getModelCacheHelper().getModelobj().getId();
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, Map<Long, String>> getIndexNumberMap() {
        return indexNumberMap;
    }

    /**
     * Creates the inner map the first time a key is seen, so the result is never null.
     */
    public Map<Long, String> getIndexNumberMap(String baseDataKey) {
        return indexNumberMap.computeIfAbsent(baseDataKey, key -> new HashMap<>(16));
    }

    public Long putFieldNumber(String baseDataKey, String fieldNumber) {
        Map<Long, String> indexNumMap = getIndexNumberMap(baseDataKey);
        // The next index is the map size plus one. This assumes entries are only added through
        // this method. For example, a map holding two codes gives the next one index 3.
        Long index = indexNumMap.size() + 1L;
        indexNumMap.put(index, fieldNumber);
        return index;
    }

    public VarDataCount getVarDataCount() {
        return varDataCount;
    }

    public boolean isReplace() {
        return isReplace;
    }

    public void setReplace(boolean replace) {
        isReplace = replace;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public Long getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(Long currentUser) {
        this.currentUser = currentUser;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }
}
