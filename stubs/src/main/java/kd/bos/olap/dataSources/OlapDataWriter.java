/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapDataWriter: collects the rows
   of a SaveCommandInfo; flush() sends them to the server as one transaction; close() flushes what is left. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.server.OlapServer;

public class OlapDataWriter implements AutoCloseable {

    private final OlapConnection connection;
    private final SaveCommandInfo command;
    private final List<Object[]> pending = new ArrayList<>();
    private boolean closed;

    public OlapDataWriter(OlapConnection connection, SaveCommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    public void setValues(Object[] values) {
        if (closed) {
            throw new OlapServerRuntimeException("The writer is closed");
        }
        pending.add(values.clone());
    }

    public void flush() {
        if (pending.isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>(pending);
        pending.clear();
        OlapServer.getInstance().save(connection.getSession(), command, rows);
    }

    @Override
    public void close() {
        if (!closed) {
            flush();
            closed = true;
        }
    }
}
