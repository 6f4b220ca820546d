/*
 * Untyped key-value store; get casts to whatever type the caller assigns, so a wrong type fails
 * with ClassCastException at the caller.
 */
package kd.epm.eb.olap.impl.query.param;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次多维查询的参数
 */
public class QueryParameter {

    private final Map<String, Object> values = new HashMap<>(8);

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }
}
