/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.EntityMetadata: the design-time metadata of
   an entity: its key and its items (fields, entries). */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private String id;

    private String key;

    private final List<EntityItem> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
