/*
 * Wraps one shared Jackson ObjectMapper that ignores unknown properties on input and allows empty
 * beans on output. Every method uses it, and getMapper exposes the same instance, so any
 * configuration change made through it affects all callers. Serialize and parse failures surface
 * as business exceptions that carry only the Jackson message, and null or empty JSON text returns
 * null.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.exception.KDBizException;

/**
 * Jackson 序列化工具
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JSONUtils() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new KDBizException("json serialize error: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T parse(String json, JavaType type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return (T) MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException("json parse error: " + e.getMessage());
        }
    }

    public static <T> T parse(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new KDBizException("json parse error: " + e.getMessage());
        }
    }

    /**
     * 把对象（或 JSON 字符串）转换为指定类型
     */
    public static <T> T cast(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        // A string is read as JSON text rather than converted, so text such as {"a":1} is parsed
        // into the requested type.
        if (value instanceof String) {
            return parse((String) value, clazz);
        }
        // Other objects, such as maps, are converted in memory by Jackson without going through
        // text.
        return MAPPER.convertValue(value, clazz);
    }
}
