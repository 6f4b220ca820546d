/*
 * Collects the source documents a bill was created from, grouped by source type. getSourceIds
 * reads the header pair first, then walks every property of the bill and reads the row-level pair
 * from each entry collection it finds. collect() adds ids into one shared map, whose key order
 * follows that traversal and whose sets drop duplicate ids.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据工具
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 单据的来源单据：来源单据类型 -> 来源单据id。
     * 取表头的 sourcebilltype/sourcebillid，以及分录行的 srcbilltype/srcbillid。
     */
    public static Map<String, Set<String>> getSourceIds(DynamicObject bill) {
        Map<String, Set<String>> sources = new LinkedHashMap<>(4);
        if (bill == null) {
            return sources;
        }
        collect(bill, "sourcebilltype", "sourcebillid", sources);
        for (IDataEntityProperty prop : bill.getDynamicObjectType().getProperties()) {
            Object value = bill.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collect(row, "srcbilltype", "srcbillid", sources);
                }
            }
        }
        return sources;
    }

    private static void collect(DynamicObject obj, String typeProp, String idProp, Map<String, Set<String>> sources) {
        // Objects whose type lacks either field are skipped, so bills or entries without source
        // fields contribute nothing instead of failing on get.
        if (!obj.getDynamicObjectType().getProperties().containsKey(typeProp)
                || !obj.getDynamicObjectType().getProperties().containsKey(idProp)) {
            return;
        }
        Object type = obj.get(typeProp);
        Object id = obj.get(idProp);
        if (type == null || id == null || String.valueOf(id).isEmpty() || "0".equals(String.valueOf(id))) {
            return;
        }
        // A type held as a base-data object is keyed by its primary key; any other value is keyed
        // by its text.
        String typeKey = type instanceof DynamicObject ? String.valueOf(((DynamicObject) type).getPkValue()) : type.toString();
        sources.computeIfAbsent(typeKey, k -> new LinkedHashSet<>()).add(String.valueOf(id));
    }
}
