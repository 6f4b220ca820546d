/* Stand-in for the Kingdee Cosmic platform class kd.bos.orm.ORM: the ORM entry point, here over the in-memory store
   (kd.bos.orm.impl.OrmStore): new objects, flat DataSet queries with ordering and paging, and DataSet to rows. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top);
    }

    /** The rows from index start (0-based), at most count of them (count <= 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int start, int count) {
        OrmStore.QueryResult r = OrmStore.get().query(entityName, selectFields, filters, orderBys, start, count);
        return new MemDataSet(r.names, r.rows);
    }

    /** The remaining rows of the DataSet as flat DynamicObjects whose properties are the DataSet's columns. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType("plain");
        int n = meta.getFieldCount();
        for (int i = 0; i < n; i++) {
            type.addProperty(new DynamicSimpleProperty(meta.getFieldName(i), Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (ds.hasNext()) {
            Row row = ds.next();
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < n; i++) {
                o.getValues().put(meta.getFieldName(i), row.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
