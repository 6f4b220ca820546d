/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntryType: the row type of an entry. */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
