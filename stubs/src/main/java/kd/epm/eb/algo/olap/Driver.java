/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.Driver: opens a connection from the schema XML and its parameter tables. */
package kd.epm.eb.algo.olap;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.impl.ConnectionImpl;
import kd.epm.eb.algo.olap.impl.SchemaBuilder;

public class Driver {

    /** the latest connections opened on each thread, oldest first (lets a caller see what was handed to the engine) */
    private static final ThreadLocal<LinkedList<Connection>> OPENED = ThreadLocal.withInitial(LinkedList::new);

    private Driver() {
    }

    /** the connections opened on this thread (at most the latest 16); the list may be cleared */
    public static List<Connection> openedConnections() {
        return OPENED.get();
    }

    /**
     * @param schemaXml the Schema XML (Parameter, Dimension/Hierarchy/Level/Property, Cube/DimensionUsage/Measure)
     * @param params    member tables per dimension table name and the fact tables under the cube table name
     *                  (kd.bos.algo.Input, Input[] or a collection of Input)
     */
    public static Connection openConnection(InputStream schemaXml, Map<String, Object> params, OlapConfig config) {
        Connection connection = new ConnectionImpl(new SchemaBuilder(params, config == null ? new OlapConfig() : config).build(schemaXml));
        LinkedList<Connection> opened = OPENED.get();
        opened.add(connection);
        if (opened.size() > 16) {
            opened.removeFirst();
        }
        return connection;
    }
}
