/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapConnection: a session with the
   OLAP server. Here the server is in process (kd.bos.olap.server.OlapServer, one in-memory cube per catalog) and no
   socket is opened; the data source address and the credentials are kept but not checked. The persistent sandbox named
   in the connection string makes reads and writes go to that sandbox; createSandbox() opens a temporary sandbox whose
   cells and members disappear when it is closed. */
package kd.bos.olap.dataSources;

import java.io.Closeable;
import java.util.Map;

import kd.bos.olap.server.OlapSession;

public class OlapConnection implements AutoCloseable {

    private final String connectionString;
    private final Map<String, String> properties;
    private String userName;
    private String password;
    private boolean open;
    private final OlapSession session;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
        this.properties = OlapConnectionStringBuilder.parse(connectionString);
        this.session = new OlapSession(properties.get(OlapConnectionStringBuilder.INITIAL_CATALOG),
                properties.get(OlapConnectionStringBuilder.PERSISTENT_SANDBOX_NAME));
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getDataSource() {
        return properties.get(OlapConnectionStringBuilder.DATA_SOURCE);
    }

    public String getCatalog() {
        return session.getCubeName();
    }

    public String getPersistentSandboxName() {
        return session.getPersistentSandbox();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        session.closeTemporarySandbox();
        open = false;
    }

    @Override
    public void close() {
        Close();
    }

    public boolean isClosed() {
        return !open;
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens a temporary sandbox for this connection; closing it (or the connection) drops its cells and members. */
    public Closeable createSandbox() {
        session.openTemporarySandbox();
        return session::closeTemporarySandbox;
    }

    /** The server-side state of this connection (used by OlapCommand). */
    public OlapSession getSession() {
        return session;
    }
}
