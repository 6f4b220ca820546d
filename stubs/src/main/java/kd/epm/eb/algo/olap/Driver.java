/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.Driver: opens a connection from the schema XML and its parameter tables. */
package kd.epm.eb.algo.olap;

import java.io.InputStream;
import java.util.Map;

import kd.epm.eb.algo.olap.impl.ConnectionImpl;
import kd.epm.eb.algo.olap.impl.SchemaBuilder;

public class Driver {

    private Driver() {
    }

    /**
     * @param schemaXml the Schema XML (Parameter, Dimension/Hierarchy/Level/Property, Cube/DimensionUsage/Measure)
     * @param params    member tables per dimension table name and the fact tables under the cube table name
     *                  (kd.bos.algo.Input, Input[] or a collection of Input)
     */
    public static Connection openConnection(InputStream schemaXml, Map<String, Object> params, OlapConfig config) {
        return new ConnectionImpl(new SchemaBuilder(params, config == null ? new OlapConfig() : config).build(schemaXml));
    }
}
