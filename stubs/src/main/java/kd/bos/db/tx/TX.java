/* Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TX: transaction blocks per thread.
   required() joins the open transaction of the thread or opens one, requiresNew() always opens its own. The H2
   connection of a transaction is opened at its first statement (kd.bos.db.DB asks currentConnection()), committed
   when the outermost handle closes, or rolled back when a handle of it was marked. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.H2Database;

public final class TX {

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** One transaction: its name, its connection once used, and whether a handle marked it for rollback. */
    static final class Scope {
        private final String name;
        private Connection connection;
        private boolean rollback;

        Scope(String name) {
            this.name = name;
        }

        void markRollback() {
            rollback = true;
        }

        boolean isRollback() {
            return rollback;
        }
    }

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        Scope top = SCOPES.get().peek();
        if (top != null) {
            return new TXHandle(name, top, false);
        }
        return begin(name);
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return begin(name);
    }

    private static TXHandle begin(String name) {
        Scope scope = new Scope(name);
        SCOPES.get().push(scope);
        return new TXHandle(name, scope, true);
    }

    /** The connection of the current transaction (opened on first use), or null outside a transaction. */
    public static Connection currentConnection() throws SQLException {
        Scope top = SCOPES.get().peek();
        if (top == null) {
            return null;
        }
        if (top.connection == null) {
            Connection c = H2Database.getInstance().openConnection();
            c.setAutoCommit(false);
            top.connection = c;
        }
        return top.connection;
    }

    static void end(Scope scope) {
        SCOPES.get().remove(scope);
        Connection c = scope.connection;
        scope.connection = null;
        if (c == null) {
            return;
        }
        try {
            if (scope.rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction " + scope.name + " failed to end: " + e.getMessage(), e);
        } finally {
            try {
                c.close();
            } catch (SQLException ignore) {
                // the connection is gone already
            }
        }
    }
}
