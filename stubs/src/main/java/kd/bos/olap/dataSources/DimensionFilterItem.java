/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.DimensionFilterItem: the members
   of one dimension that bound the range of a ComputingCommandInfo. */
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimensionName;
    private final List<String> members;

    public DimensionFilterItem(String dimensionName, List<String> members) {
        this.dimensionName = dimensionName;
        this.members = members == null ? new ArrayList<String>() : members;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public List<String> getMembers() {
        return members;
    }
}
