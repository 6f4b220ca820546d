/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.FunctionCommandInfo: a named
   server function with text arguments; OlapCommand.executeFunction() gives its results as a PropertyBag.
   Functions of the stand-in server (kd.bos.olap.server.OlapServer):
   - getCubeMeasures {prefixName} -> measures: JSON array of the cube's measure names starting with the prefix
     (a persistent sandbox adds "<sandbox>$<measure>" measures);
   - getDimensions {} -> dimensions: JSON array; getMembers {dimension} -> members: JSON array of member names
     (synced members and members holding cells);
   - queryTransactionTraceInfo {cellKey: JSON {dim: member}, measureName, deadlineTime, limit} -> history: JSON array of
     {transactionId, traceId, time, value}, newest first; currentStorage: Stored | DynamicCalc;
   - queryTransactionCommandInfo {transactionIds: JSON array} -> commands: JSON array of command texts in that order. */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.server.OlapServer;

public class FunctionCommandInfo extends CommandInfo {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters == null ? new PropertyBag() : parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }

    /** Number of cubes on the server the connection points at. */
    public static int getCubeCount(OlapConnection conn) {
        return OlapServer.getInstance().getCubeCount();
    }
}
