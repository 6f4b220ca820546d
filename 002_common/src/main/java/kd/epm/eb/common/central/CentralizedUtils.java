/*
 * Turns scope text into an ordered set of trimmed, non-blank member numbers.
 */
package kd.epm.eb.common.central;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/**
 * 归口范围文本的解析
 */
public class CentralizedUtils {

    private CentralizedUtils() {
    }

    /**
     * 范围文本转成成员编码集合：JSON 数组，或以逗号/分号分隔的编码（属性值项形如 "pro编码=属性值id"）
     */
    public static Set<String> mbgRangeString(String range) {
        Set<String> members = new LinkedHashSet<>();
        // Null or blank text gives an empty, mutable set.
        if (range == null || range.trim().isEmpty()) {
            return members;
        }
        String text = range.trim();
        // Text starting with [ is parsed as a JSON string array, and null or blank items are
        // dropped.
        if (text.startsWith("[")) {
            List<String> list = JSON.parseArray(text, String.class);
            if (list != null) {
                for (String item : list) {
                    if (item != null && !item.trim().isEmpty()) {
                        members.add(item.trim());
                    }
                }
            }
            return members;
        }
        // Splits on ASCII and full-width commas and semicolons. Example: " A01, A02；A01 " gives
        // A01 and A02, keeping each once in first-seen order.
        for (String item : text.split("[,;，；]")) {
            if (!item.trim().isEmpty()) {
                members.add(item.trim());
            }
        }
        return members;
    }
}
