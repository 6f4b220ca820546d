/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.MainEntityType: the type of a bill or base data entity,
   with its entry types reachable through getAllEntities(). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This entity and its entry and sub-entry types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item instanceof EntityType && !all.containsKey(item.getName())) {
                    all.put(item.getName(), (EntityType) item);
                    collectEntries(item, all);
                }
            }
        }
    }
}
