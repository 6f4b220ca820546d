/* Stand-in for the Kingdee Cosmic platform interface kd.bos.entity.datamodel.IDataModel: the data behind a form,
   a header object with entry rows. kd.bos.entity.datamodel.FormDataModel is the plain implementation. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    /** The data entity; entries are always part of it here, the flag is kept for the callers. */
    DynamicObject getDataEntity(boolean includeEntry);

    /** A header field, or a whole entry (DynamicObjectCollection) when the key names an entry. */
    Object getValue(String key);

    /** A field of an entry row. */
    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** Adds a row to the entry and returns its index. */
    int createNewEntryRow(String entryKey);
}
