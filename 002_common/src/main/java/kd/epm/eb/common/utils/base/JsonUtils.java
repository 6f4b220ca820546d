/*
 * Exposes JSON writing and reading through JSONUtils and its shared ObjectMapper. Both classes
 * therefore serialise with the same configuration.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.epm.eb.common.utils.JSONUtils;

/**
 * JSON 读写（Jackson），与 JSONUtils 共用同一个 ObjectMapper 和读写逻辑
 */
public class JsonUtils {

    private JsonUtils() {
    }

    public static ObjectMapper getMapper() {
        return JSONUtils.getMapper();
    }

    public static String getJsonString(Object value) {
        return JSONUtils.toString(value);
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        return JSONUtils.parse(json, clazz);
    }

    public static <T> T readValue(String json, TypeReference<T> type) {
        // The TypeReference is turned into a JavaType by the mapper's type factory. This keeps
        // generic information, such as the element type of a List, for parsing.
        return JSONUtils.parse(json, getMapper().getTypeFactory().constructType(type));
    }
}
