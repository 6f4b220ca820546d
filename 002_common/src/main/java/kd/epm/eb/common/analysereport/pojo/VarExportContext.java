/*
 * Holds the ID-to-code maps that the field serializers read while exporting. The combination and
 * condition maps start empty and must be filled by the caller. The view map is loaded on demand
 * for the model.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.utils.DimensionViewServiceHelper;

public class VarExportContext {
    // 维度组合ID：编码
    private Map<Long, String> combinationIdNumbMap = new HashMap<>(16);
    // 业务条件ID：编码
    private Map<Long, String> conditionIdNumbMap = new HashMap<>(16);
    // 维度视图ID：编码     eb_dimensionview
    private Map<Long, String> viewIdNumbMap;

    /**
     * The view map is built from this model ID, so it must be set before the first
     * getViewIdNumbMap call.
     */
    private Long modelId;
    private Long bizModelId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<Long, String> getCombinationIdNumbMap() {
        return combinationIdNumbMap;
    }

    public Map<Long, String> getConditionIdNumbMap() {
        return conditionIdNumbMap;
    }

    public Map<Long, String> getViewIdNumbMap() {
        // The view map is loaded once and cached. Changing modelId afterwards does not reload it.
        // A null result is retried on the next call.
        if (viewIdNumbMap == null) {
            viewIdNumbMap = DimensionViewServiceHelper.getViewIdNumberByModelId(modelId);
        }
        return viewIdNumbMap;
    }
}
