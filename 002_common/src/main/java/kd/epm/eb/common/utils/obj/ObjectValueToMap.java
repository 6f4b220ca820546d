/*
 * Reads the listed properties of a DynamicObject into ordered maps from property path to value,
 * with referenced objects replaced by their primary key. If one of the paths names an entry
 * collection ("entry.field"), one map is produced per row of that entry, combining object-level
 * values with that row's values. Otherwise a single map is produced.
 */
package kd.epm.eb.common.utils.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 对象取值转成 属性 -> 值 的列表：有分录属性（"分录.字段"）时每个分录行一项，否则只有一项
 */
public class ObjectValueToMap {

    public List<Map<String, Object>> execute(DynamicObject model, String[] props) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (model == null || props == null) {
            return result;
        }
        String entryName = null;
        // The first dotted path whose head is a collection property decides the entry. Later
        // dotted paths for other entries are read from the model by their full path.
        for (String prop : props) {
            int dot = prop.indexOf('.');
            if (dot > 0 && model.getDynamicObjectType().getProperties().containsKey(prop.substring(0, dot))
                    && model.get(prop.substring(0, dot)) instanceof DynamicObjectCollection) {
                entryName = prop.substring(0, dot);
                break;
            }
        }
        if (entryName == null) {
            // Without an entry path the result always holds exactly one map.
            result.add(toMap(model, null, null, props));
            return result;
        }
        // One map per row, so an entry with no rows yields an empty list. With props "number" and
        // "entry.amount" and two rows, both maps carry the same number and their own amount.
        for (DynamicObject row : model.getDynamicObjectCollection(entryName)) {
            result.add(toMap(model, entryName + ".", row, props));
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject model, String prefix, DynamicObject row, String[] props) {
        // Keys keep the order of props, and each key is the path exactly as given.
        Map<String, Object> map = new LinkedHashMap<>(props.length * 2);
        for (String prop : props) {
            Object value;
            // Paths with the entry prefix are read from the row without the prefix; all others
            // come from the model.
            if (prefix != null && prop.startsWith(prefix)) {
                value = row.get(prop.substring(prefix.length()));
            } else {
                value = model.get(prop);
            }
            map.put(prop, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }
}
