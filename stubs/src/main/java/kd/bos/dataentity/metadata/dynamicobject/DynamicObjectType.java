/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type
   of a DynamicObject. Types are open: setting a property the type does not know yet adds a property fitting the value
   (plain value, referenced DynamicObject, or DynamicObjectCollection), so entities without a metadata file work
   schema-free. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private LocaleString displayName;
    private boolean dbIgnore;
    private String dbRouteKey;
    private String extendName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        synchronized (properties) {
            return (DynamicProperty) properties.get(name);
        }
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public void addProperty(IDataEntityProperty property) {
        synchronized (properties) {
            DynamicProperty p = (DynamicProperty) property;
            p.setParent(this);
            properties.add(p);
            p.setOrdinal(properties.indexOf(p));
        }
    }

    /** The property for the name, added to this open type if it is not known yet (typed by the first value). */
    public DynamicProperty ensureProperty(String propName, Object value) {
        synchronized (properties) {
            DynamicProperty p = getProperty(propName);
            if (p == null) {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
                    if (itemType == null) {
                        itemType = new DynamicObjectType(propName);
                    }
                    if (itemType.getParent() == null) {
                        itemType.setParent(this);
                    }
                    p = new DynamicCollectionProperty(propName, itemType);
                } else if (value instanceof DynamicObject) {
                    p = new DynamicComplexProperty(propName, ((DynamicObject) value).getDynamicObjectType());
                } else {
                    p = new DynamicSimpleProperty(propName, value == null ? Object.class : value.getClass(), null);
                }
                addProperty(p);
            }
            return p;
        }
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
