/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty:
   a property holding a DynamicObjectCollection whose rows are of the item type (entries, multi base data). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty {

    /** The row type; public because callers register runtime properties on it directly. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this._collectionItemPropertyType = itemType;
    }

    public IDataEntityType getItemType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }
}
