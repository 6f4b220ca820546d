/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.EntryProp: an entry (rows of the item type
   _collectionItemPropertyType, held as a DynamicObjectCollection). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
