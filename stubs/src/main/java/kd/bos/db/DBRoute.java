/* Stand-in for the Kingdee Cosmic platform class kd.bos.db.DBRoute: names the database a statement runs on (the route
   key, e.g. "epm"). Keys compare without case. */
package kd.bos.db;

import java.io.Serializable;
import java.util.Locale;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey == null ? "epm" : routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && ((DBRoute) o).routeKey.equalsIgnoreCase(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
