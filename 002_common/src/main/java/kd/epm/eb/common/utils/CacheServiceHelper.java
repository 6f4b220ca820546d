/*
 * Stores objects in the shared cache as JSON text and reads them back as a requested class;
 * putting null removes the key instead of storing anything.
 */
package kd.epm.eb.common.utils;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.utils.cache.Cache;

/**
 * 按类型存取分布式缓存：值以 JSON 存储，读取时转换回指定类型。
 */
public class CacheServiceHelper {

    private CacheServiceHelper() {
    }

    public static <T> T get(String key, Class<T> clazz) {
        String json = Cache.get().get(key);
        // A missing or empty entry reads as null and never reaches the parser.
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        Cache.get().set(key, JSON.toJSONString(value));
    }

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
