/*
 * Collects query filters in insertion order so they can be handed over as an array or a list, and
 * its string form joins them with " and ". Every add and and overload appends and returns the
 * builder for chaining. The QFilter, collection and array overloads skip null filters, while the
 * three-argument form always builds a new filter. toArray and toList return new containers, so
 * later changes to the builder do not alter them.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * QFilter 列表构建器：收集多个条件，最后以数组或列表交给查询（各条件之间为 and）。
 */
public class QFBuilder implements Serializable {

    private static final long serialVersionUID = -2651289446317371123L;

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder(QFilter filter) {
        add(filter);
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        // Unlike add(QFilter), this form never skips anything: even a null value is passed on to
        // the QFilter constructor.
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFBuilder add(Collection<QFilter> qFilters) {
        if (qFilters != null) {
            for (QFilter filter : qFilters) {
                add(filter);
            }
        }
        return this;
    }

    public QFBuilder add(QFilter[] qFilters) {
        if (qFilters != null) {
            for (QFilter filter : qFilters) {
                add(filter);
            }
        }
        return this;
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    public QFBuilder and(QFilter filter) {
        return add(filter);
    }

    public QFBuilder remove(QFilter filter) {
        // Removes the first stored filter that equals the given one by its equals method.
        filters.remove(filter);
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    public int size() {
        return filters.size();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        return new ArrayList<>(filters);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (QFilter filter : filters) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append(filter.toString());
        }
        return sb.toString();
    }
}
