/*
 * Static shortcuts that forward get, put and remove to the shared Cache singleton. Values stored
 * with put therefore get that cache's default expiry and its null handling.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 分布式缓存的静态快捷方法
 */
public class DistributeSessionlessCacheUtils {

    private DistributeSessionlessCacheUtils() {
    }

    public static String get(String key) {
        return Cache.get().get(key);
    }

    public static void put(String key, String value) {
        Cache.get().set(key, value);
    }

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
