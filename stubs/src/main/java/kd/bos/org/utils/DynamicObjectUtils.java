/* Stand-in for the Kingdee Cosmic platform class kd.bos.org.utils.DynamicObjectUtils: copies the property values of
   one DynamicObject into another (entries row by row, base data as the same referenced object), except the ignored
   property names. */
package kd.bos.org.utils;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        if (source == null || target == null) {
            return;
        }
        for (Map.Entry<String, Object> e : new java.util.LinkedHashMap<>(source.getValues()).entrySet()) {
            String name = e.getKey();
            if (ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, to.addNew(), ignoreKeys);
                }
            } else {
                target.set(name, v);
            }
        }
    }
}
