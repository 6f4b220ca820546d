/* Plain implementation of the Kingdee Cosmic platform interface kd.bos.entity.datamodel.IDataModel, standing in for
   the platform's form model: it reads and writes the DynamicObject it was given. A field of an entry row is found in
   the entry whose row type declares it, or else in the entry that last got a new row. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    private String lastEntryKey;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject rowObj = findRow(key, row);
        return rowObj == null ? null : rowObj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject rowObj = findRow(key, row);
        if (rowObj == null) {
            throw new IndexOutOfBoundsException("no entry row " + row + " holding field " + key);
        }
        rowObj.set(key, value);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        lastEntryKey = entryKey;
        return rows.size() - 1;
    }

    private DynamicObject findRow(String key, int row) {
        String entryKey = findEntryOf(key);
        if (entryKey == null) {
            return null;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    private String findEntryOf(String key) {
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperties().containsKey(key)) {
                    return prop.getName();
                }
            }
        }
        return lastEntryKey;
    }
}
