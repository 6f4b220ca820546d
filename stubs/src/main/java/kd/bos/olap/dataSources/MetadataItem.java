/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.MetadataItem: a named item of a
   MetadataCommandInfo (members, aggregation factors). */
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class MetadataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
