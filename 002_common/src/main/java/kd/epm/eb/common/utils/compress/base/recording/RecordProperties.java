/*
 * Writes the property names and compressed-property names as two tagged header rows, each marked
 * by its first cell. On reading, it searches the first MAX_PARSE_SIZE entries for each tag, stores
 * the names and nulls the matched row out. toArrays always returns exactly these two rows, with
 * the property names row first.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础属性处理类
 */
public class RecordProperties extends AbstractRecordProperties {

    /**
     * 属性字符格式化处理
     * 反序列化处理
     *
     * @param arrays
     */
    @Override
    public void parseProperties(List<Object[]> arrays) {
        // Each pass reads entries 0 and 1 with get, so the list needs at least two entries or an
        // IndexOutOfBoundsException is thrown.
        parseBaseProperties(arrays);
        parseCompressProperties(arrays);
    }

    protected void parseBaseProperties(List<Object[]> arrays) {
        for (int i = 0; i < MAX_PARSE_SIZE; i++) {
            Object[] array = arrays.get(i);
            if (array != null) {
                Object tag = array[0];
                if (IRecording.PREFIX_PROPERTY_TAG.equals(tag)) {
                    // Names are copied from cell 1 onward. A row holding only the tag yields an
                    // empty array, and a non-String cell throws ClassCastException.
                    String[] _properties = new String[array.length - 1];
                    for (int j = 1; j < array.length; j++) {
                        _properties[j - 1] = (String) array[j];
                    }
                    setProperties(_properties);
                    // Setting the entry to null instead of removing it keeps the indices stable
                    // for the second pass. The node loop also skips null rows.
                    arrays.set(i, null);
                    // Only the first row carrying the tag is used.
                    return;
                }
            }
        }
    }

    protected void parseCompressProperties(List<Object[]> arrays) {
        for (int i = 0; i < MAX_PARSE_SIZE; i++) {
            Object[] array = arrays.get(i);
            if (array != null) {
                Object tag = array[0];
                if (IRecording.PREFIX_RC_PROPERTY_TAG.equals(tag)) {
                    String[] _properties = new String[array.length - 1];
                    for (int j = 1; j < array.length; j++) {
                        _properties[j - 1] = (String) array[j];
                    }
                    setCompressProperties(_properties);
                    // As above, the header row is nulled so it is not turned into a tree node.
                    arrays.set(i, null);
                    return;
                }
            }
        }
    }

    /**
     * 属性字符格式化处理
     * 序列化处理
     */
    @Override
    public List<Object[]> toArrays() {
        List<Object[]> result = new ArrayList<>();
        result.add(getPropertyArray(IRecording.PREFIX_PROPERTY_TAG, getProperties()));
        result.add(getPropertyArray(IRecording.PREFIX_RC_PROPERTY_TAG, getCompressProperties()));
        return result;
    }

    /**
     * 属性字符序列化格式处理
     *
     * @param propertyKey 属性字符标签
     * @param properties  属性名称
     * @return
     */
    protected Object[] getPropertyArray(String propertyKey, String[] properties) {
        int index = 0;

        // A null name array still produces a one-cell row holding the tag. For example, ["a","b"]
        // gives [tag, "a", "b"].
        int propertySize = properties != null ? properties.length : 0;
        Object[] arrays = new Object[propertySize + 1];

        arrays[index++] = propertyKey;

        if (properties != null) {
            for (String _property : properties) {
                arrays[index++] = _property;
            }
        }
        return arrays;
    }
}
