/*
 * Decides from the cached model object's report type whether a model counts as an EB-type model or
 * as a BG model.
 */
package kd.epm.eb.model.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系（模型）相关的判断
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /**
     * 体系是否为预算（EB、流程）或新预算（BG）类型
     */
    public static boolean isEbOrBgModel(Long modelId) {
        // A null or zero id returns false without touching the model cache.
        if (modelId == null || modelId == 0L) {
            return false;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String reportType = modelCache.getModelobj().getReportType();
        return ApplicationTypeEnum.isEB(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }
}
