/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Connection: one opened cube with its metadata API and linked cubes. */
package kd.epm.eb.algo.olap;

import java.util.List;

public interface Connection {
    void setId(String id);

    String getId();

    MetadataAPI getMetadataAPI();

    void addLink(String id, Connection connection);

    /** the stand-in does not evaluate MDX: it returns the cube's input fact rows as cells */
    MdxResult executeMdxQuery(String mdx, List<String[]>[] dimMemberRelation);

    SchemaReader getSchemaReader();

    void close();
}
