/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.util.LongObjectHashMap: a map from primitive long keys to objects. */
package kd.epm.eb.algo.olap.util;

import java.util.HashMap;
import java.util.Map;

public class LongObjectHashMap<V> {
    private final Map<Long, V> map = new HashMap<>();

    public V get(long key) {
        return map.get(key);
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    public V remove(long key) {
        return map.remove(key);
    }

    public boolean containsKey(long key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
