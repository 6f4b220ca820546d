/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.QueryServiceHelper: flat queries on the
   in-memory ORM store (kd.bos.orm.impl.OrmStore). Rows are keyed by the select items ("a.b" stays "a.b", "a.b as c"
   and "a.b c" become "c"); base data read without ".id" gives its id; one row per entry row when entry fields are
   selected; orderBy "a desc, b"; top <= 0 means all rows. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return toCollection(entityName, OrmStore.get().query(entityName, selectFields, filters, orderBys, 0, top));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        OrmStore.QueryResult r = OrmStore.get().query(entityName, selectFields, filters, orderBys, 0, top);
        return new MemDataSet(r.names, r.rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmStore.get().exists(entityName, filters);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        OrmStore.QueryResult r = OrmStore.get().query(entityName, "id", filters, orderBys, 0, limit);
        List<Object> pks = new ArrayList<>(r.rows.size());
        for (Object[] row : r.rows) {
            pks.add(row[0]);
        }
        return pks;
    }

    /** Plain rows of a query result as DynamicObjects of one flat type whose properties are the columns. */
    public static DynamicObjectCollection toCollection(String entityName, OrmStore.QueryResult r) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < r.names.length; i++) {
            Class<?> c = Object.class;
            for (Object[] row : r.rows) {
                if (row[i] != null) {
                    c = row[i].getClass();
                    break;
                }
            }
            type.addProperty(new DynamicSimpleProperty(r.names[i], c, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.names.length; i++) {
                o.getValues().put(r.names[i], row[i]);
            }
            rows.add(o);
        }
        return rows;
    }
}
