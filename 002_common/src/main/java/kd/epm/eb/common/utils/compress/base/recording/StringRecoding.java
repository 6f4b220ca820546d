/*
 * String counterpart of ObjectRecording. Strings longer than CHECK_DATA_LENGTH get a "#$~n" code,
 * written with the text on first use and alone afterwards. Shorter strings, empty strings and any
 * call with a null map pass through unchanged.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.Map;

import kd.epm.eb.common.utils.StringUtils;

public class StringRecoding extends AbstractRecording {

    public static IRecording get() {
        return new StringRecoding();
    }

    @Override
    public <T> T encode(T data, Map<T, String> encodeMap) {
        return (T) encodeText((String) data, (Map) encodeMap);
    }

    private String encodeText(String text, Map<String, String> encodeMap) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        // A 10-character string is kept as is, while an 11-character one is coded.
        if (text.length() <= CHECK_DATA_LENGTH || encodeMap == null) {
            return text;
        }
        String after = encodeMap.get(text);
        if (StringUtils.isEmpty(after)) {
            // The first long text becomes "#$~1&" followed by the text, and repeats become "#$~1".
            String index = PREFIX_STR + (encodeMap.size() + 1);
            encodeMap.put(text, index);
            after = index + "&" + text;
        }
        return after;
    }

    @Override
    public <T> T decode(T data, Map<String, T> decodeMap) {
        return (T) decodeText((String) data, (Map) decodeMap);
    }

    private String decodeText(String text, Map<String, String> decodeMap) {
        if (StringUtils.isEmpty(text) || decodeMap == null) {
            return text;
        }
        if (text.startsWith(PREFIX_STR)) {
            String _text = decodeMap.get(text);
            if (_text == null) {
                // The split limit of 2 keeps any '&' inside the original text intact.
                String[] strs = text.split("&", 2);
                if (strs.length == 2) {
                    decodeMap.put(strs[0], strs[1]);
                    text = strs[1];
                }
            } else {
                text = _text;
            }
        }
        return text;
    }
}
