/*
 * Small functional helpers: call a supplier or runnable directly, and split a collection into
 * matching and non-matching lists.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * lambda 辅助
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    public static void run(Runnable runnable) {
        runnable.run();
    }

    /**
     * 按条件拆分：左为满足条件的元素，右为不满足的元素
     */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> list, Predicate<T> predicate) {
        List<T> matched = new ArrayList<>();
        List<T> notMatched = new ArrayList<>();
        // A null collection yields two empty lists.
        if (list != null) {
            for (T item : list) {
                // Each element is tested once and keeps its relative order. [1,2,3,4] with an "is
                // even" predicate gives left [2,4] and right [1,3].
                if (predicate.test(item)) {
                    matched.add(item);
                } else {
                    notMatched.add(item);
                }
            }
        }
        return Pair.of(matched, notMatched);
    }
}
