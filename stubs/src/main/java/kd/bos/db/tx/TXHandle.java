/* Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TXHandle: the handle of one TX.required()/requiresNew()
   block. Handles nest: an inner required() joins the open transaction; markRollback() is recorded on the handle and on
   its transaction, which rolls back when its outermost handle closes. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private final TX.Scope scope;
    private final boolean owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, TX.Scope scope, boolean owner) {
        this.name = name;
        this.scope = scope;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
        scope.markRollback();
    }

    public boolean isRollback() {
        return rollback || scope.isRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(scope);
        }
    }
}
