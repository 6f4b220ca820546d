/* Stand-in for the Kingdee Cosmic platform class kd.bos.db.SqlBuilder: SQL text built in pieces together with its
   "?" parameters. appendIn(col, values) writes " col in (?,?,…) " and adds the values as parameters (an empty list
   gives "in (null)", which matches nothing). */
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values == null ? null : values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
