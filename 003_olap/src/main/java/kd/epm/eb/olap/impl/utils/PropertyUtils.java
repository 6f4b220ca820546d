/*
 * Reads the ignore-dataset flag from request properties.
 */
package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 多维查询请求属性的读取
 */
public class PropertyUtils {

    /** 忽略数据集：按请求的维度查询，不按数据集补齐维度 */
    public static final String IGN_DATASET = "ignDataset";

    private PropertyUtils() {
    }

    public static boolean isIgnDataset(IKDProperties properties) {
        if (properties == null) {
            return false;
        }
        IKDValue value = properties.getPropertyValue(IGN_DATASET);
        // A missing property, or one with a null value, counts as false.
        if (value == null || value.getObject() == null) {
            return false;
        }
        Object obj = value.getObject();
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // Non-Boolean values pass only as the text "true" in any case or exactly "1"; e.g. the
        // number 1 passes because its text is "1", while "yes" fails.
        return "true".equalsIgnoreCase(obj.toString()) || "1".equals(obj.toString());
    }
}
