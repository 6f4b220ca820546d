/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.ItemClassTypeProp: the field naming which base
   data entity an ItemClassProp refers to; getItemTypes() maps each allowed entity name to its type. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ItemClassTypeProp extends FieldProp {

    private final Map<String, IDataEntityType> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp() {
        setPropertyType(String.class);
    }

    public Map<String, IDataEntityType> getItemTypes() {
        return itemTypes;
    }
}
