/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.SubEntryType: the row type of an entry inside an entry
   (its parent is the entry type). */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
