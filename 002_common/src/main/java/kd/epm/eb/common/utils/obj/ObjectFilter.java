/*
 * Filters a DynamicObject in memory with QFilters. Filters whose property starts with an entry
 * collection's name and a dot are applied to that entry's rows; the rest are applied to the object
 * itself. All object-level filters must pass, or null is returned. The object, or a copy of it
 * when createNew is set, is then returned with the entry rows that fail any entry filter removed.
 * Each test builds a QFilterEvaluator whose value getter reads from the object or row, replacing a
 * referenced object with its primary key.
 */
package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.control.ConditionUtils;

/**
 * 在内存中用 QFilter 过滤对象：
 * 条件属性为 "分录.字段" 时过滤分录行，否则判断对象本身；对象本身不满足时返回 null。
 */
public class ObjectFilter {

    public DynamicObject filterObject(DynamicObject model, QFilter[] filters, boolean createNew) {
        // With nothing to filter, the model itself is returned, even when createNew is true.
        if (model == null || filters == null || filters.length == 0) {
            return model;
        }
        List<QFilter> headFilters = new ArrayList<>();
        List<QFilter> entryFilters = new ArrayList<>();
        String entryName = null;
        for (QFilter filter : filters) {
            // A property such as "entryentity.amount" counts as an entry filter only when
            // "entryentity" is a property of the model that holds a collection.
            String entry = entryOf(model, filter.getProperty());
            if (entry == null) {
                headFilters.add(filter);
            } else {
                // Only the last entry name seen is kept. Every entry filter is then evaluated
                // against that one entry's rows.
                entryName = entry;
                entryFilters.add(filter);
            }
        }
        for (QFilter filter : headFilters) {
            // Object-level filters are checked before any copying, so a failing object costs no
            // copy and yields null.
            if (!evaluate(model, filter, null)) {
                return null;
            }
        }
        // Copying first lets rows be removed from the copy, leaving the caller's object with all
        // its rows.
        DynamicObject target = createNew ? copy(model) : model;
        if (entryName != null) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entryName);
            String prefix = entryName + ".";
            // A row is removed as soon as one entry filter fails, so surviving rows pass all of
            // them. With "amount > 100", rows of 50 and 150 leave only the 150 row.
            rows.removeIf(row -> {
                for (QFilter filter : entryFilters) {
                    if (!evaluate(row, filter, prefix)) {
                        return true;
                    }
                }
                return false;
            });
        }
        return target;
    }

    private static String entryOf(DynamicObject model, String property) {
        if (property == null) {
            return null;
        }
        int dot = property.indexOf('.');
        // No dot, or a dot at the start, means the property belongs to the object itself.
        if (dot <= 0) {
            return null;
        }
        String head = property.substring(0, dot);
        return model.getDynamicObjectType().getProperties().containsKey(head)
                && model.get(head) instanceof DynamicObjectCollection ? head : null;
    }

    private static boolean evaluate(DynamicObject obj, QFilter filter, String prefix) {
        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
        evaluator.setValueGetter(prop -> {
            // For row tests the entry prefix is stripped, so "entryentity.amount" is read from the
            // row as "amount".
            String path = prefix != null && prop.startsWith(prefix) ? prop.substring(prefix.length()) : prop;
            Object value = obj.get(path);
            // Referenced objects are compared by primary key, so a filter value of an id can match
            // a reference field.
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        });
        return evaluator.evaluate(filter);
    }

    /** 复制对象（分录行为新集合） */
    private static DynamicObject copy(DynamicObject model) {
        // The copy is a new instance of the same type. Entry collections get the model's rows
        // added into the copy's own collection, so filtering them leaves the model's collection as
        // it was.
        DynamicObject copy = (DynamicObject) model.getDynamicObjectType().createInstance();
        for (IDataEntityProperty prop : model.getDynamicObjectType().getProperties()) {
            Object value = model.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(prop.getName());
                rows.addAll((DynamicObjectCollection) value);
            } else {
                // Every other value is assigned as is, so referenced objects are shared with the
                // model.
                copy.set(prop.getName(), value);
            }
        }
        return copy;
    }
}
