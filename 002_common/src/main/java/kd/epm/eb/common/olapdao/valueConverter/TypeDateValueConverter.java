/*
 * Turns the value of a read row into a Date when the row's metric member has a date data type. The
 * constructor finds where the Metric dimension sits in the row, and convert looks that member up
 * in the model cache and then rewrites position 0 in place.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 日期型度量：库中以毫秒数存储，读取时转成日期
 */
public class TypeDateValueConverter implements ValueConverter {

    /** 度量维在行中的位置（值在第0位，成员从第1位起） */
    private final int metricIndex;

    private final IModelCacheHelper modelCache;

    public TypeDateValueConverter(List<String> dims, IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
        int index = dims == null ? -1 : dims.indexOf(SysDimensionEnum.Metric.getNumber());
        // Adds one because position 0 holds the value: for dims [Entity, Metric] the metric is at
        // row index 2, and a missing Metric dimension gives -1.
        this.metricIndex = index < 0 ? -1 : index + 1;
    }

    @Override
    public Object[] convert(Object[] values) {
        // Rows with no usable metric column, no value, or a value that is already a Date are
        // returned untouched, so a second pass changes nothing.
        if (values == null || metricIndex < 0 || metricIndex >= values.length || values[0] == null
                || values[0] instanceof Date) {
            return values;
        }
        Object metricNumber = values[metricIndex];
        if (metricNumber == null) {
            return values;
        }
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber.toString());
        if (metric == null || !MetricDataTypeEnum.isDate(metric.getDatatype())) {
            return values;
        }
        Object value = values[0];
        if (value instanceof Number) {
            values[0] = new Date(((Number) value).longValue());
        } else {
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            values[0] = decimal != null ? new Date(decimal.longValue()) : ConvertUtils.toDate(value);
        }
        return values;
    }
}
