/*
 * Keeps per-thread flags in a map held by a ThreadLocal, keyed by a fixed prefix plus the model
 * id. setDimNoCheckVersion marks a model on the current thread, after which needDimCheckVersion
 * returns false for that model until remove discards the whole map.
 */
package kd.epm.eb.common.cache.threadlocal;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class EpmThreadLocalUtils {

    private static final ThreadLocal<Map<String, Object>> COMM_LOCAL = new ThreadLocal<Map<String, Object>>();
    private static final String DIM_VER_CHECK = "DIM_VER_NO_CHECK_KEY";


    protected static ThreadLocal<Map<String, Object>> getCommLocal(){
        return COMM_LOCAL;
    }

    private static String getApplicationNum(ApplicationTypeEnum application){
        return application != null ? application.getIndex() : "nullApp";
    }

    public static void remove() {
        getCommLocal().remove();
    }

    /**
     * 标识 模型 不用进行 版本检查
     * （关闭版本号检查）
     * @param modelId
     */
    public static void setDimNoCheckVersion(long modelId){
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = COMM_LOCAL.get();
        // The map is created on first use and reused afterwards, so flags for several models can
        // coexist on one thread.
        if (map == null){
            map = Maps.newHashMapWithExpectedSize(1);
        }
        map.put(key, "noCheck");
        COMM_LOCAL.set(map);
    }


    /**
     * 是否需要进行版本检查
     * @param modelId
     * @return
     */
    public static boolean needDimCheckVersion(long modelId) {
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = COMM_LOCAL.get();
        return map == null || !map.containsKey(key);
    }

}
