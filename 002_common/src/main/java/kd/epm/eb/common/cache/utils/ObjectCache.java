/*
 * valueOf returns the first stored object equal to its argument, so equal values share one
 * instance per ObjectCache; null passes through uncached.
 */
package kd.epm.eb.common.cache.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectCache {

    private final Map<Object, Object> cacheMap = new LinkedHashMap<>();

    public static ObjectCache get(){
        return new ObjectCache();
    }

    public <T> T valueOf(T f){
        if (f == null) {
            return null;
        }
        return (T) cacheMap.computeIfAbsent(f, k -> f);
    }
}
