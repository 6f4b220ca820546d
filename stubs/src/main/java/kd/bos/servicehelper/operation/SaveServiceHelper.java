/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.SaveServiceHelper: stores copies of the
   objects in the in-memory ORM store, giving new ids (kd.bos.db.DB.genGlobalLongId) to the objects and entry rows
   that have none; the given objects receive their ids. Returns the saved objects. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new Object[0];
        }
        for (DynamicObject o : dataEntities) {
            if (o != null) {
                OrmStore.get().save(o);
            }
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }
}
