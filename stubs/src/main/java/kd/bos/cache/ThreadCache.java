/* Stand-in for the Kingdee Cosmic platform class kd.bos.cache.ThreadCache: values kept for the current thread
   (the current request). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    /** The cached value, computed by the supplier and kept when absent. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> map = VALUES.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = supplier.get();
        map.put(key, value);
        return value;
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
