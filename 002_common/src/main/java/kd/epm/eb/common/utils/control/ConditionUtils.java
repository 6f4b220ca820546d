/*
 * Builds QFilters from UI filter conditions through the entity's metadata, and evaluates a QFilter
 * in memory against supplied values. QFilterEvaluator looks up each filter's property through its
 * value getter and tests it with match. It then folds nested filters in from left to right with
 * and/or. All comparisons go through compare, which works numerically when both sides convert to
 * decimals and by string order otherwise.
 */
package kd.epm.eb.common.utils.control;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 过滤条件：把界面过滤条件构建成 QFilter，并在内存中对取值求值。
 */
public class ConditionUtils {

    /**
     * Stateless singleton; the evaluator carries the per-use state instead.
     */
    private static final ConditionUtils INSTANCE = new ConditionUtils();

    public static ConditionUtils get() {
        return INSTANCE;
    }

    private ConditionUtils() {
    }

    /** 按实体元数据构建过滤条件 */
    public FilterBuilder getFilterBuilder(String entityNumber, FilterCondition filterCondition) {
        // buildFilter is called before returning, so callers get a builder whose filter is already
        // built from the entity's metadata.
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        builder.buildFilter();
        return builder;
    }

    /** 用取值求 QFilter 的结果；条件为空时为真 */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        // A null filter always passes. Otherwise the evaluator must be non-null.
        return filter == null || evaluator.evaluate(filter);
    }

    /**
     * QFilter 在内存中的求值：属性值取自设置的取值（属性名不区分大小写）或取值函数；
     * 支持 = != <> > >= < <= in、not in、like、not like、is null、is not null，嵌套条件按 and/or 从左到右组合。
     */
    public static class QFilterEvaluator {

        /**
         * Until setValues or setValueGetter is called, every property reads as null. Only
         * null-tolerant conditions such as "is null" can then succeed.
         */
        private Function<String, Object> valueGetter = k -> null;

        public void setValues(Map<String, Object> values) {
            // The map is copied with lower-cased keys, and lookups lower-case the property too, so
            // "FNumber" finds "fnumber". Later changes to the caller's map are not seen. Keys that
            // differ only by case collapse, and the last one iterated wins.
            Map<String, Object> lower = new HashMap<>(values == null ? 0 : values.size() * 2);
            if (values != null) {
                values.forEach((k, v) -> lower.put(k == null ? null : k.toLowerCase(), v));
            }
            this.valueGetter = k -> lower.get(k == null ? null : k.toLowerCase());
        }

        public void setValueGetter(Function<String, Object> valueGetter) {
            this.valueGetter = valueGetter;
        }

        public boolean evaluate(QFilter filter) {
            // The filter's own condition is evaluated first, then combined with each nested
            // filter.
            boolean result = match(valueGetter.apply(filter.getProperty()), filter.getCP(), filter.getValue());
            if (filter.getNests(false) != null) {
                for (QFilter.QFilterNest nest : filter.getNests(false)) {
                    boolean next = evaluate(nest.getFilter());
                    // Nests combine strictly left to right with no and-over-or precedence: A or B
                    // and C is evaluated as (A or B) and C. Any operator other than "or" is
                    // treated as "and".
                    result = "or".equalsIgnoreCase(nest.getOp()) ? (result || next) : (result && next);
                }
            }
            return result;
        }

        static boolean match(Object actual, String cp, Object expected) {
            // A missing comparison operator defaults to equality. Operators are trimmed and
            // case-insensitive.
            String op = cp == null ? "=" : cp.trim().toLowerCase();
            switch (op) {
                case "is null":
                    // An empty string counts as null here, and as not null in the next case.
                    return actual == null || "".equals(actual.toString());
                case "is not null":
                    return actual != null && !"".equals(actual.toString());
                case "in":
                    return contains(expected, actual);
                case "not in":
                    return !contains(expected, actual);
                case "like":
                    return like(actual, expected);
                case "not like":
                    return !like(actual, expected);
                case "=":
                case "==":
                    // compare treats two nulls as equal, so "= null" matches a null value.
                    return compare(actual, expected) == 0;
                case "!=":
                case "<>":
                    return compare(actual, expected) != 0;
                case ">":
                    // Ordering comparisons never succeed for a null actual value.
                    return actual != null && compare(actual, expected) > 0;
                case ">=":
                    return actual != null && compare(actual, expected) >= 0;
                case "<":
                    return actual != null && compare(actual, expected) < 0;
                case "<=":
                    return actual != null && compare(actual, expected) <= 0;
                // Unrecognised operators never match.
                default:
                    return false;
            }
        }

        private static boolean contains(Object expected, Object actual) {
            // The expected value of "in" may be a Collection, an array or a single value; a single
            // value acts like "=". Each candidate uses the same compare rules.
            if (expected instanceof Collection) {
                for (Object e : (Collection<?>) expected) {
                    if (compare(actual, e) == 0) {
                        return true;
                    }
                }
                return false;
            }
            if (expected instanceof Object[]) {
                for (Object e : (Object[]) expected) {
                    if (compare(actual, e) == 0) {
                        return true;
                    }
                }
                return false;
            }
            return compare(actual, expected) == 0;
        }

        private static boolean like(Object actual, Object pattern) {
            if (actual == null || pattern == null) {
                return false;
            }
            // The whole pattern is quoted as a literal, and each % or _ closes the quote, inserts
            // .* or . and reopens it. "AB%" therefore matches "ABC".
            String regex = java.util.regex.Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            // matches requires the entire text to fit the pattern, like SQL like. A null value or
            // pattern never matches.
            return actual.toString().matches(regex);
        }

        private static int compare(Object a, Object b) {
            if (a == null || b == null) {
                // Null sorts before any value, and two nulls are equal.
                return a == b ? 0 : (a == null ? -1 : 1);
            }
            // Booleans become 1 or 0 first, so true equals 1. BigDecimal.compareTo ignores scale,
            // so 1.0 equals 1.
            BigDecimal da = ConvertUtils.toDecimal(a instanceof Boolean ? ((Boolean) a ? 1 : 0) : a);
            BigDecimal db = ConvertUtils.toDecimal(b instanceof Boolean ? ((Boolean) b ? 1 : 0) : b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
            // Falls back to lexicographic order when either side does not convert to a decimal.
            return a.toString().compareTo(b.toString());
        }
    }
}
