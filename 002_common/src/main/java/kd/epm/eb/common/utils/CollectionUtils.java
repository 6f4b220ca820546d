/*
 * Static, stateless helpers for collections, maps and varargs: null-tolerant emptiness checks,
 * building lists, sets and single-entry maps, testing whether one map's entries match another's,
 * merging and key-filtering maps, comparing collections and unboxing an Integer list. The two
 * map-matching methods hand off to include(Collection, Object) whenever an expected value is
 * itself a collection. That makes such an entry match when the actual value is any one of the
 * listed values. Each method stands alone, and several of them return the mutable input they were
 * given rather than a copy.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CollectionUtils {

    /**
     * isEmpty:集合是否为空判断.
     * @param coll 需要判空的集合
     * 如果为null返回true, 为空返回true,以外false
     * @return null为true,isEmpty为true,以外为false
     */
    @SuppressWarnings("rawtypes")
 
    public static boolean isEmpty(final Collection coll) {
        return coll == null || coll.isEmpty();
    }


    /**
     * 判空
     *
     * @param coll map
     * @return boolean
     */
    public static boolean isEmpty(Map coll) {
        return coll == null || coll.isEmpty();
    }


    /**
     * 校验空
     *
     * @param vals 值
     * @return 是否为空 boolean
     */
    public static boolean isEmpty(Object... vals) {
        if (vals == null || vals.length == 0) {
            return true;
        }
        // The result is true as soon as any element is null, not only when all are: isEmpty("a",
        // null) returns true.
        for (Object val : vals) {
            if (val == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotEmpty(final Collection coll) {
        return !isEmpty(coll);
    }

    public static boolean isNotEmpty(final Map coll) {
        return !isEmpty(coll);
    }


    public static <T> List<T> asList(T... val) {
        if (val == null || val.length == 0) {
            // On empty input the returned list is immutable, while non-empty input yields a
            // freshly collected list, so callers should not rely on being able to add to the
            // result.
            return Collections.emptyList();
        }
        return Stream.of(val).collect(Collectors.toList());
    }

    public static <T> Set<T> asSet(T... val) {
        if (val == null || val.length == 0) {
            return Collections.emptySet();
        }
        // Duplicates collapse and the argument order is not kept.
        return Stream.of(val).collect(Collectors.toSet());
    }

    /**
     * 获取key value map
     *
     * @param key   键
     * @param value 值
     * @return 返回映射 map
     */
    public static <K, V> Map<K, V> asMap(K key, V value) {
        // The result is a mutable HashMap, so the caller may add further entries.
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * 判断集合是否包含另一个集合
     *
     * @param includeMap 包含map,即查询的map
     * @param distMap    目标map，如数据
     * @return boolean
     */
    public static boolean include(Map<?, ?> includeMap, Map<?, ?> distMap) {
        // The result is false when either map is null, and true when includeMap is empty and
        // distMap is not null.
        boolean isInclude = false;
        if (includeMap != null && distMap != null) {
            isInclude = true;
            for (Map.Entry<?, ?> entry : includeMap.entrySet()) {
                //判断key是否相等，值是否相等
                Object object = distMap.get(entry.getKey());
                if (!Objects.equals(object, entry.getValue())) {
                    // An expected collection means "one of": {k: [a, b]} matches {k: b}.
                    if (entry.getValue() instanceof Collection) {
                        isInclude = include((Collection) entry.getValue(), object);
                    } else {
                        isInclude = false;
                    }
                }

                // The loop stops at the first entry that fails; later entries are not examined.
                if (!isInclude) {
                    break;
                }
            }
        }
        return isInclude;
    }

    /**
     * 判断集合是否包含另一个集合
     *
     * @param includeMap 包含map,即查询的map
     * @param distMap    目标map，如数据
     * @return boolean
     */
    public static boolean includeByIgn(Map<?, ?> includeMap, Map<?, ?> distMap) {
        boolean isInclude = false;
        if (includeMap != null && distMap != null) {
            isInclude = true;
            for (Map.Entry<?, ?> entry : includeMap.entrySet()) {
                //判断key是否相等，值是否相等
                if (!distMap.containsKey(entry.getKey())) {
                    continue;
                }
                Object object = distMap.get(entry.getKey());
                // Reference identity is checked first, so identical objects and a pair of nulls
                // both pass without further comparison.
                if (object != entry.getValue()) {
                    // Exactly one side being null fails the match.
                    if (entry.getValue() != null && object != null) {
                        if (entry.getValue() instanceof Collection) {
                            isInclude = include((Collection) entry.getValue(), object);
                        } else if (entry.getValue() instanceof Comparable
                                && object instanceof Comparable) {
                            // Comparable values match when compareTo returns zero, so BigDecimal
                            // 1.0 and 1.00 match here even though equals would reject them.
                            isInclude = ((Comparable) entry.getValue()).compareTo(object) == 0;
                        } else {
                            isInclude = entry.getValue().equals(object);
                        }
                    } else {
                        isInclude = false;
                    }
                }

                if (!isInclude) {
                    break;
                }
            }
        }
        return isInclude;
    }

    /**
     * 判断包含
     *
     * @param includes   包含的
     * @param distObject 目的集合
     * @return boolean
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean include(Collection<?> includes, Object distObject) {
        // includes must not be null, because calling contains on a null reference throws
        // NullPointerException.
        return includes.contains(distObject);
    }

    /**
     * 判断集合是否包含另一个集合中的任一值
     *
     * @param includes    包含的
     * @param destObjects 目的集合
     * @return boolean
     */
    public static boolean include(Collection<?> includes, Collection<?> destObjects) {
        // This is an any-match test. It returns false when either argument is null or destObjects
        // is empty, and it stops at the first element that includes contains.
        boolean include = false;
        if (includes != null && destObjects != null) {
            // 有一个包含即为true
            include = false;
            Iterator<?> iterator = destObjects.iterator();
            while (!include && iterator.hasNext()) {
                include = includes.contains(iterator.next());
            }
        }

        return include;
    }

    /**
     * 合并两个Map
     * @param dest 目标map
     * @param src 原map
     * @return Map
     * @param <K> 键
     * @param <V> 值
     */
    public static <K, V> Map<K, V> merge(Map<K, V> dest, Map<K, V> src) {
        // dest is updated in place and also returned. When there is nothing to merge, the same
        // dest reference comes back unchanged.
        if (dest == null || src == null || src.isEmpty()) {
            return dest;
        }

        Iterator<Map.Entry<K, V>> iterator = src.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            Object value = dest.get(entry.getKey());
            // A key that is absent, or mapped to null, in dest takes the src value as is.
            if (value == null) {
                dest.put(entry.getKey(), entry.getValue());
                continue;
            }

            // When both values are collections, the src items are appended into dest's own
            // collection. Otherwise dest keeps its value and the src value is dropped. Example:
            // dest {k: [1]} and src {k: [2], m: 3} give {k: [1, 2], m: 3}.
            if (value instanceof Collection && entry.getValue() instanceof Collection) {
                ((Collection) value).addAll((Collection) entry.getValue());
            }
        }
        return dest;
    }

    /**
     * 获取map中key不在dest中的所有值
     *
     * @param src 原map
     * @param dest 需要排除的key
     * @return 返回的map里面包含key不在dest中的所有值
     * @param <K> 键
     * @param <V> 值
     */
    public static <K, V> Map<K, V> retainAll(Map<K, V> src, Collection<K> dest) {
        //判空
        if (src == null || src.isEmpty() || dest == null) {
            // The result here is an immutable empty map. Otherwise a new map is built and src is
            // left untouched.
            return Collections.emptyMap();
        }

        Map<K, V> hashMap = Maps.newHashMapWithExpectedSize(src.size());
        Iterator<Map.Entry<K, V>> iterator = src.entrySet().iterator();
        //保留不在dest中的key
        while (iterator.hasNext()) {
            Map.Entry<K, V> entry =  iterator.next();
            // Keys that are in dest are dropped, so the result holds only keys outside dest.
            if (!dest.contains(entry.getKey())) {
                hashMap.put(entry.getKey(), entry.getValue());
            }
        }
        return hashMap;
    }

    /**
     * 集合相等比较
     *
     * @param value1 值 1
     * @param value2 值 2
     * @return 是否相等 boolean
     */
    public static boolean equals(Collection value1, Collection value2) {
        if (value1 == value2) {
            return true;
        }
        if (value1 == null || value2 == null) {
            return false;
        }
        // Order is ignored and duplicate counts are not compared: [a, a, b] and [a, b, b] both
        // have size 3 and each contains the other, so they are equal.
        return value1.size() == value2.size() && value1.containsAll(value2);
    }




    /**
     * 获取基础
     *
     * @param colls 集合
     * @return 基本数据类型数组<br>
     */
    public static int[] getBase(List<Integer> colls) {
        if (colls == null) {
            return new int[0];
        }
        if (colls.isEmpty()) {
            return new int[0];
        }
        int[] rows = new int[colls.size()];

        int size = colls.size();
        for (int i = 0; i < size; i++) {
            // Each Integer is auto-unboxed, so a null element throws NullPointerException.
            rows[i] = colls.get(i);
        }
        return rows;
    }
}
