/*
 * Loads a model with a fixed field list through the platform's cached single-object load. It
 * raises a business error naming the id when that id is null, zero or not found.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 体系（epm_model）
 */
public class ModelUtils {

    private ModelUtils() {
    }

    /** 体系对象（id、name、number、shownumber、reporttype、datasource），不存在时报错 */
    public static DynamicObject getModel(Long modelId) {
        // A null or zero id skips the load and falls into the same not-found error.
        DynamicObject model = IDUtils.isNull(modelId) ? null : BusinessDataServiceHelper.loadSingleFromCache(modelId,
                "epm_model", "id, name, number, shownumber, reporttype, datasource");
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系不存在（%1）。", "ModelUtils_0", "epm-eb-common",
                    String.valueOf(modelId)));
        }
        return model;
    }
}
