/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.PersistentSandboxBuilder: creates
   or drops a named persistent sandbox in the connection's cube. A sandbox overlays the cube's measures: connections
   naming it read its cells over the cube's and write into it only. */
package kd.bos.olap.dataSources;

import kd.bos.olap.server.OlapServer;

public class PersistentSandboxBuilder {

    private final String name;
    private final OlapConnection connection;

    public PersistentSandboxBuilder(String name, OlapConnection connection) {
        this.name = name;
        this.connection = connection;
    }

    public void createSandbox(String[] measures) {
        OlapServer.getInstance().createSandbox(connection.getSession(), name, measures);
    }

    public void dropSandbox() {
        OlapServer.getInstance().dropSandbox(connection.getSession(), name);
    }
}
