/* Stand-in for the Kingdee Cosmic platform: on the platform the ORM and raw SQL (kd.bos.db.DB) work on one business
   database. Here the ORM store (OrmStore) keeps in step with the tables of the H2 database (kd.bos.db.H2Database)
   that an entity's metadata names: the entity's alias is its table (key "fid"), an entry's alias is the entry's table
   (key "fentryid", the owner's id in "fid"), and a property maps to the column named by its alias. A save writes the
   values that changed since the object was loaded or last saved (all of them for a new object), a delete removes the
   rows, and before a read the stored objects take the values that SQL left in those tables. Entities without such a
   table are left alone. */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;

final class TableSync {

    private static final DBRoute ROUTE = DBRoute.of("epm");

    /** The columns (lower case) of each type's table; empty when the type has no table in the database. */
    private final Map<DynamicObjectType, Set<String>> columns = new IdentityHashMap<>();
    /** The column values of loaded or saved objects and entry rows, as they were then. */
    private final Map<DynamicObject, Map<String, Object>> known = new WeakHashMap<>();

    private Set<String> columns(DynamicObjectType type) {
        if (type.getAlias() == null) {
            return Collections.emptySet();
        }
        return columns.computeIfAbsent(type, t -> {
            Set<String> cols = new HashSet<>();
            for (FieldInfo f : DB.getFieldInfo(ROUTE, t.getAlias())) {
                cols.add(f.getFieldName());
            }
            return cols;
        });
    }

    /** The entries (properties) of the entity whose rows have a table; "" stands for the entity itself. */
    private Map<String, DynamicObjectType> tables(DynamicObjectType type) {
        Map<String, DynamicObjectType> out = new LinkedHashMap<>();
        if (!columns(type).isEmpty()) {
            out.put("", type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item != null && columns(item).contains("fentryid")) {
                    out.put(p.getName(), item);
                }
            }
        }
        return out;
    }

    private static List<DynamicObject> rows(DynamicObject o, String entry) {
        List<DynamicObject> out = new ArrayList<>();
        if (entry.isEmpty()) {
            out.add(o);
        } else if (o.getValues().get(entry) instanceof DynamicObjectCollection) {
            out.addAll((DynamicObjectCollection) o.getValues().get(entry));
        }
        return out;
    }

    /** The column values of one object or entry row, without its keys. */
    private Map<String, Object> values(DynamicObject o, Set<String> cols) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            String col = p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
            if (col == null || !cols.contains(col) || "fid".equals(col) || "fentryid".equals(col)
                    || p instanceof DynamicCollectionProperty) {
                continue;
            }
            Object v = o.getValues().get(p.getName());
            out.put(col, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** Gives the stored objects of the entity the values that SQL left in their tables. */
    void refresh(String entity, Collection<DynamicObject> stored) {
        if (stored == null || stored.isEmpty()) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map.Entry<String, DynamicObjectType> t : tables(type).entrySet()) {
            String key = t.getKey().isEmpty() ? "fid" : "fentryid";
            Map<Object, Row> found = new HashMap<>();
            try (DataSet ds = DB.queryDataSet("orm-sync", ROUTE, "select * from " + t.getValue().getAlias())) {
                for (Row r : ds) {
                    found.put(OrmStore.key(r.get(key)), r);
                }
            }
            for (DynamicObject o : stored) {
                for (DynamicObject row : rows(o, t.getKey())) {
                    Row r = found.get(OrmStore.key(row.getPkValue()));
                    if (r != null) {
                        take(row, r, columns(t.getValue()));
                    }
                }
            }
        }
    }

    private void take(DynamicObject o, Row r, Set<String> cols) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            String col = p.getAlias() == null ? null : p.getAlias().toLowerCase(Locale.ROOT);
            if (col != null && cols.contains(col) && !"fid".equals(col) && !"fentryid".equals(col)
                    && !(p instanceof DynamicComplexProperty) && !(p instanceof DynamicCollectionProperty)) {
                o.getValues().put(p.getName(), r.get(col));
            }
        }
    }

    /** Remembers the column values of a loaded copy, so that a later save writes only what changed. */
    void remember(DynamicObject o) {
        for (Map.Entry<String, DynamicObjectType> t : tables(o.getDynamicObjectType()).entrySet()) {
            for (DynamicObject row : rows(o, t.getKey())) {
                known.put(row, values(row, columns(t.getValue())));
            }
        }
    }

    /** Writes the object's rows: new rows whole, known rows with the values changed since; drops removed entry rows. */
    void save(DynamicObject o) {
        for (Map.Entry<String, DynamicObjectType> t : tables(o.getDynamicObjectType()).entrySet()) {
            String table = t.getValue().getAlias();
            Set<String> cols = columns(t.getValue());
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows(o, t.getKey())) {
                Object[] key = {t.getKey().isEmpty() ? "fid" : "fentryid", row.getPkValue()};
                ids.add(key[1]);
                Map<String, Object> now = values(row, cols);
                Map<String, Object> before = known.get(row);
                boolean exists;
                try (DataSet ds = DB.queryDataSet("orm-sync", ROUTE, "select 1 from " + table + " where " + key[0] + " = ?", key[1])) {
                    exists = ds.hasNext();
                }
                Map<String, Object> write = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : now.entrySet()) {
                    if (!exists || before == null || !same(before.get(e.getKey()), e.getValue())) {
                        write.put(e.getKey(), e.getValue());
                    }
                }
                if (!exists) {
                    write.put(key[0].toString(), key[1]);
                    if (!t.getKey().isEmpty()) {
                        write.put("fid", o.getPkValue());
                    }
                    DB.execute(ROUTE, "insert into " + table + " (" + String.join(", ", write.keySet()) + ") values ("
                            + String.join(", ", Collections.nCopies(write.size(), "?")) + ")", write.values().toArray());
                } else if (!write.isEmpty()) {
                    List<Object> params = new ArrayList<>(write.values());
                    params.add(key[1]);
                    DB.execute(ROUTE, "update " + table + " set " + String.join(" = ?, ", write.keySet()) + " = ? where "
                            + key[0] + " = ?", params.toArray());
                }
                known.put(row, now);
            }
            if (!t.getKey().isEmpty()) {
                List<Object> params = new ArrayList<>(ids);
                params.add(0, o.getPkValue());
                DB.execute(ROUTE, "delete from " + table + " where fid = ?" + (ids.isEmpty() ? ""
                        : " and fentryid not in (" + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")"),
                        params.toArray());
            }
        }
    }

    /** Removes the rows of a deleted object from its tables. */
    void delete(String entity, Object id) {
        for (DynamicObjectType t : tables(EntityMetadataCache.getDataEntityType(entity)).values()) {
            DB.execute(ROUTE, "delete from " + t.getAlias() + " where fid = ?", id);
        }
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || OrmStore.equalValues(a, b);
    }
}
