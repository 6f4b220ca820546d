/*
 * Defines the two header rows of a compressed row list. The property names and the
 * compressed-property names are written by toArrays and read back by parseProperties.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.List;
import java.util.Set;

public interface IRecordProperties {

    /**
     * 属性字符格式化处理
     * 反序列化处理
     * @param arrays
     */
    void parseProperties(List<Object[]> arrays);

    /**
     * 属性字符格式化处理
     * 序列化处理
     */
    List<Object[]> toArrays();

    /**
     * 设置属性标识/名称
     * @param properties
     */
    void setProperties(String[] properties);

    /**
     * 获取属性标识/名称
     */
    String[] getProperties();

    /**
     * The same names are also exposed as a set by getCompressPropertiesSet for quick membership
     * checks.
     */
    void setCompressProperties(String[] compressProperties);

    String[] getCompressProperties();

    Set<String> getCompressPropertiesSet();
}
