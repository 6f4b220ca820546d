/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapCommand: sends a command over
   a connection to the (here in-process) OLAP server kd.bos.olap.server.OlapServer. */
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.olap.server.OlapServer;

public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public CommandInfo getCommandInfo() {
        return commandInfo;
    }

    /** Runs a select (or distinct select) command. */
    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        if (!(commandInfo instanceof SelectCommandInfo)) {
            throw new OlapServerRuntimeException("executeReader needs a SelectCommandInfo, not " + commandInfo);
        }
        return OlapServer.getInstance().select(connection.getSession(), (SelectCommandInfo) commandInfo, builder);
    }

    /** A writer for a save command. */
    public OlapDataWriter CreateWriter() {
        if (!(commandInfo instanceof SaveCommandInfo)) {
            throw new OlapServerRuntimeException("CreateWriter needs a SaveCommandInfo, not " + commandInfo);
        }
        OlapServer.getInstance().checkCube(connection.getSession(), true);
        return new OlapDataWriter(connection, (SaveCommandInfo) commandInfo);
    }

    /** Runs a computing command on the server. */
    public void executeCompute() {
        if (!(commandInfo instanceof ComputingCommandInfo)) {
            throw new OlapServerRuntimeException("executeCompute needs a ComputingCommandInfo, not " + commandInfo);
        }
        OlapServer.getInstance().compute(connection.getSession(), (ComputingCommandInfo) commandInfo);
    }

    /** Runs a server function. */
    public PropertyBag executeFunction() {
        if (!(commandInfo instanceof FunctionCommandInfo)) {
            throw new OlapServerRuntimeException("executeFunction needs a FunctionCommandInfo, not " + commandInfo);
        }
        return OlapServer.getInstance().function(connection.getSession(), (FunctionCommandInfo) commandInfo);
    }

    /** Runs a metadata command. */
    public void executeNonQuery() {
        if (!(commandInfo instanceof MetadataCommandInfo)) {
            throw new OlapServerRuntimeException("executeNonQuery needs a MetadataCommandInfo, not " + commandInfo);
        }
        OlapServer.getInstance().metadata(connection.getSession(), (MetadataCommandInfo) commandInfo);
    }
}
