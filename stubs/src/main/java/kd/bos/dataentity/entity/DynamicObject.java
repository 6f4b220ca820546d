/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.DynamicObject: a property bag typed by a
   DynamicObjectType. Reads follow dotted paths ("model.number", "entryentity.account.id"), "x_id" gives the id of the
   base data in x, base data may be set as an object or as its id (resolved through the ORM store when read as an
   object), entries are DynamicObjectCollections created on first access. Typed getters convert: getLong/getInt of an
   empty value give 0, getBoolean false, getBigDecimal ZERO. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.OrmStore;

public class DynamicObject {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
        IDataEntityProperty[] props;
        synchronized (this.type.getProperties()) {
            props = this.type.getProperties().toArray(new IDataEntityProperty[0]);
        }
        for (IDataEntityProperty p : props) {
            Object v = ((DynamicProperty) p).newDefaultValue(this);
            if (v != null) {
                values.put(p.getName(), v);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The values held by this object, by property name (no defaults, no derived values). */
    public Map<String, Object> getValues() {
        return values;
    }

    // ------------------------------------------------------------------ get
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            Object v = p.newDefaultValue(this);
            if (v instanceof DynamicObjectCollection) {
                values.put(name, v);
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String first = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = get(first);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                return c.isEmpty() ? null : c.get(0).get(rest);
            }
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v == null) {
                return null;
            }
            if ("id".equals(rest)) {
                return v;
            }
            DynamicObject ref = getDynamicObject(first);
            return ref == null ? null : ref.get(rest);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base) || type.getProperty(base) != null) {
                Object v = get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        // A name that is no property, no dotted path and no base data id gives null in this stub,
        // unless a value is held under name + "_id"; the platform's DynamicObject throws for a
        // property its type lacks.
        return values.get(name + "_id");
    }

    public Object get(int index) {
        return index < type.getProperties().size() ? get(type.getProperties().get(index).getName()) : null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    // ------------------------------------------------------------------ set
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && !values.containsKey(name)) {
                Object v = get(name.substring(0, dot));
                if (v instanceof DynamicObject) {
                    ((DynamicObject) v).set(name.substring(dot + 1), value);
                    return;
                }
            }
            if (name.endsWith("_id") && name.length() > 3) {
                DynamicProperty bp = type.getProperty(name.substring(0, name.length() - 3));
                if (bp instanceof DynamicComplexProperty) {
                    setReference((DynamicComplexProperty) bp, value);
                    return;
                }
            }
            // An unknown name is added to the type here, so this stub lets any name be set, unlike
            // the platform's DynamicObject, which throws when the type has no such property.
            p = type.ensureProperty(name, value);
        }
        if (value != null && p.getPropertyType() == Object.class && !(p instanceof DynamicComplexProperty)
                && !(p instanceof DynamicCollectionProperty)) {
            p.setPropertyType(value.getClass());
        }
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            setReference((DynamicComplexProperty) p, value);
            return;
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        if (value instanceof DynamicObject && p instanceof DynamicCollectionProperty) {
            throw new IllegalArgumentException("property " + name + " holds a collection");
        }
        values.put(name, value);
        if (p instanceof DynamicComplexProperty) {
            String idName = name + "_id";
            if (type.getProperty(idName) != null) {
                values.put(idName, value == null ? null : ((DynamicObject) value).getPkValue());
            }
        } else if (name.endsWith("_id") && name.length() > 3) {
            DynamicProperty bp = type.getProperty(name.substring(0, name.length() - 3));
            if (bp instanceof DynamicComplexProperty) {
                setReference((DynamicComplexProperty) bp, value);
            }
        }
    }

    /** Base data given by its id: the referenced object from the store (or an object holding just the id). */
    private void setReference(DynamicComplexProperty p, Object id) {
        if (id == null || isEmptyId(id)) {
            values.put(p.getName(), null);
        } else {
            Object cur = values.get(p.getName());
            if (cur instanceof DynamicObject && String.valueOf(id).equals(String.valueOf(((DynamicObject) cur).getPkValue()))) {
                return;
            }
            DynamicObjectType refType = p.getDynamicComplexPropertyType();
            DynamicObject ref = OrmStore.get().findReference(refType == null ? null : refType.getName(), id);
            if (ref == null) {
                ref = new DynamicObject(refType == null ? new DynamicObjectType() : refType);
                ref.set("id", id);
            }
            values.put(p.getName(), ref);
        }
        if (type.getProperty(p.getName() + "_id") != null) {
            values.put(p.getName() + "_id", id);
        }
    }

    private static boolean isEmptyId(Object id) {
        return (id instanceof Number && ((Number) id).longValue() == 0L) || (id instanceof String && ((String) id).isEmpty());
    }

    /** Sets the property at the index; an open type without that many properties gets unnamed ones ("_<index>"). */
    public void set(int index, Object value) {
        synchronized (type.getProperties()) {
            for (int i = type.getProperties().size(); i <= index; i++) {
                type.ensureProperty("_" + i, null);
            }
        }
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    // ------------------------------------------------------------------ typed getters
    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public boolean getBoolean(int index) {
        return toBool(get(index));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toDecimal(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(int index) {
        return toDate(get(index));
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(toStr(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0);
        }
        if (isEmptyId(v)) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType refType = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getDynamicComplexPropertyType() : null;
        DynamicObject ref = OrmStore.get().findReference(refType == null ? null : refType.getName(), v);
        if (ref == null) {
            ref = new DynamicObject(refType == null ? new DynamicObjectType() : refType);
            ref.set("id", v);
        }
        return ref;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (name.indexOf('.') > 0 && type.getProperty(name) == null) {
            DynamicObject owner = getDynamicObject(name.substring(0, name.lastIndexOf('.')));
            if (owner != null) {
                return owner.getDynamicObjectCollection(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
        if (itemType == null) {
            itemType = new DynamicObjectType(name);
            itemType.setParent(type);
            itemType.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(itemType, this);
        if (p == null) {
            type.ensureProperty(name, c);
        }
        values.put(name, c);
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    // ------------------------------------------------------------------ conversions (shared with the ORM stand-in)
    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "DynamicObject" : type.getName()) + values;
    }
}
