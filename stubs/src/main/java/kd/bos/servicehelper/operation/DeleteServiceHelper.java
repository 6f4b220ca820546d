/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.operation.DeleteServiceHelper: removes objects of
   an entity from the in-memory ORM store, by filter; returns how many were removed. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return OrmStore.get().delete(entityName, filters);
    }
}
