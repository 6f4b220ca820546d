/*
 * Loads a model's dimensions from epm_dimension and tells whether a dimension is user-defined,
 * meaning its number is not one SysDimensionEnum.include accepts. Two overloads apply the same
 * test, one to the model Dimension type and one to the cache Dimension type.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;

/**
 * 维度（epm_dimension）查询
 */
public class BgDimensionServiceHelper {

    private BgDimensionServiceHelper() {
    }

    /** 体系下的维度，按序号 */
    public static List<Dimension> getDimensionByModel(Long modelId) {
        List<Dimension> list = new ArrayList<>(16);
        // A null model id returns the empty list without running a query.
        if (IDUtils.isNull(modelId)) {
            return list;
        }
        // Rows come back ordered by dseq, then number, and each row becomes a Dimension in that
        // order.
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_dimension",
                "id, name, number, shortnumber, membermodel, fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq, number");
        for (DynamicObject row : rows) {
            list.add(Dimension.of(row));
        }
        return list;
    }

    /** 是否自定义维度 */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // A null dimension yields false rather than an exception.
        return dimension != null && !SysDimensionEnum.include(dimension.getNumber(), false);
    }

    /** 是否自定义维度 */
    public static boolean hasUserDefinedDimension(kd.epm.eb.common.cache.impl.Dimension dimension) {
        return dimension != null && !SysDimensionEnum.include(dimension.getNumber(), false);
    }
}
