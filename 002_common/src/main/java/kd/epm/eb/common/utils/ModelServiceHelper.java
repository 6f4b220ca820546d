/*
 * Decides whether a user administers a model by checking the model's creator first and then its
 * administrator entry, using at most two queries.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系管理员判断
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * 用户是否体系的管理员：体系的创建人，或体系管理员分录（epm_model.modeladmin.user）中的用户
     */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId)) {
            return false;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, creator",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return false;
        }
        // A matching creator answers without the second query. A null or zero id on either input
        // has already returned false.
        if (userId.equals(model.getLong("creator"))) {
            return true;
        }
        return QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", modelId),
                new QFilter("modeladmin.user", "=", userId)});
    }
}
