/*
 * Combines query ranges, maps from dimension number to member numbers, as formula nodes merge what
 * their arguments read.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 取数范围（维度编码 -> 成员编码）的运算
 */
public class RangeMapUtils {

    private RangeMapUtils() {
    }

    /**
     * 两个范围按维度取并集；只有一方有的维度保留该方的成员。一方为空时返回另一方。
     * dimNums 不为空时只保留这些维度。
     */
    public static Map<String, Set<String>> union(Collection<String> dimNums, Map<String, Set<String>> a,
            Map<String, Set<String>> b) {
        // A null side returns the other map itself, without the dimNums filter.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // When both sides exist the result is a new map with new member sets, so neither input is
        // changed; e.g. a {D1:[x]}, b {D1:[y], D2:[z]} and dimNums [D1] give {D1:[x, y]}.
        Map<String, Set<String>> result = new HashMap<>(Math.max(a.size(), b.size()) * 2);
        merge(result, a, dimNums);
        merge(result, b, dimNums);
        return result;
    }

    private static void merge(Map<String, Set<String>> result, Map<String, Set<String>> range,
            Collection<String> dimNums) {
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            if (dimNums != null && !dimNums.isEmpty() && !dimNums.contains(entry.getKey())) {
                continue;
            }
            Set<String> members = result.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>());
            if (entry.getValue() != null) {
                members.addAll(entry.getValue());
            }
        }
    }
}
