/*
 * Ordered property map for requests; setting a value wraps it through KDValue.valueOf, and setting
 * null removes the key, so stored values are never null.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 属性集合
 */
public class KDProperties implements IKDProperties, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, IKDValue> values = new LinkedHashMap<>(8);

    @Override
    public IKDValue getPropertyValue(String key) {
        return values.get(key);
    }

    @Override
    public void setPropertyValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, KDValue.valueOf(value));
        }
    }

    /**
     * Returns the live map, so changes made through it bypass the wrapping that setPropertyValue
     * does.
     */
    public Map<String, IKDValue> getValues() {
        return values;
    }
}
