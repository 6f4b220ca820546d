/* Stand-in for the Kingdee Cosmic platform class kd.bos.cache.DistributeSessionlessCache: a key/value cache shared
   by all nodes; here a map shared by the whole JVM with per-entry expiry (seconds). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final String region;

    private final Map<String, Entry> values = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    /** Stores the value; a timeout of 0 or less keeps it until removed. */
    public void put(String key, Object value, int timeoutSeconds) {
        if (value == null) {
            values.remove(key);
            return;
        }
        long expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        values.put(key, new Entry(value, expireAt));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Entry e = values.get(key);
        if (e == null) {
            return null;
        }
        if (e.expireAt < System.currentTimeMillis()) {
            values.remove(key, e);
            return null;
        }
        return (T) e.value;
    }

    public void remove(String key) {
        values.remove(key);
    }

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
