/*
 * Compresses repeated Long values. The first occurrence is written as a code joined to the value
 * by '&', and later occurrences as the code alone. Decoding learns each code from its first full
 * occurrence, so values must be decoded in the same order they were encoded.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.Map;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ObjectRecording extends AbstractRecording {

    public static IRecording get() {
        return new ObjectRecording();
    }

    @Override
    public <T> T encode(T data, Map<T, String> encodeMap) {
        return (T) encodeObject(data, (Map) encodeMap);
    }

    /**
     * Only Long values get codes; every other type, including Strings, is returned unchanged.
     */
    private Object encodeObject(Object object, Map<Object, String> encodeMap) {
        if (object == null) {
            return null;
        }
        Object _object;
        if (object instanceof Long) {
            String after = encodeMap.get(object);
            if (StringUtils.isEmpty(after)) {
                // Codes are numbered by map size plus one. The first Long 123 becomes "#$^1&123",
                // a later 123 becomes "#$^1", and the next new Long gets "#$^2".
                String index = PREFIX_LONG + (encodeMap.size() + 1);
                encodeMap.put(object, index);
                _object = index +"&" + object;
            } else {
                _object = after;
            }
        } else {
            _object = object;
        }
        return _object;
    }


    @Override
    public <T> T decode(T data, Map<String, T> decodeMap) {
        return (T) decodeObject(data, (Map) decodeMap);
    }

    private Object decodeObject(Object object, Map<String, Object> decodeMap) {
        // An empty string decodes to null just as null does.
        if (object == null || "".equals(object)) {
            return null;
        }
        Object _object = object;
        if (object instanceof String) {
            String _text = (String) object;
            // For "#$^1&123" the lookup by full text misses, the split gives "#$^1" and "123", and
            // 123 is stored under "#$^1". A later bare "#$^1" then hits the map. An unknown code
            // without '&' is returned as the string itself.
            if (_text.startsWith(PREFIX_LONG)) {
                _object = decodeMap.get(object);
                if (_object == null) {
                    String[] strs = _text.split("&");
                    if (strs.length == 2) {
                        _object = IDUtils.toLong(strs[1]);
                        decodeMap.put(strs[0], _object);
                    }
                }
            }
        }
        return _object;
    }
}
