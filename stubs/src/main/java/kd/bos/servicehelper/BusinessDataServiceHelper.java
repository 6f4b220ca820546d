/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.BusinessDataServiceHelper: whole entity objects
   from the in-memory ORM store (copies, with entries and with base data as objects). The "FromCache" variants read the
   same store. loadSingle gives null when nothing matches; loadFromCache gives a map keyed by id in result order. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    // ------------------------------------------------------------------ load
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so all properties are always loaded, whereas the
     * platform fills only the properties listed in it.
     */
    private static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = OrmStore.get().load(entityName, filters, orderBy, top);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.get().loadByPks(type.getName(), pks).toArray(new DynamicObject[0]);
    }

    // ------------------------------------------------------------------ loadSingle
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> list = OrmStore.get().loadByPks(entityName, new Object[]{pk});
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = OrmStore.get().load(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    // ------------------------------------------------------------------ loadFromCache
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(OrmStore.get().loadByPks(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(OrmStore.get().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(OrmStore.get().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(OrmStore.get().load(entityName, filters, orderBy, -1));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
