/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.FixedDimension: a dimension whose
   member is the same for every row a SaveCommandInfo writes. */
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class FixedDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String member;

    public FixedDimension(String name, String member) {
        this.name = name;
        this.member = member;
    }

    public String getName() {
        return name;
    }

    public String getMember() {
        return member;
    }
}
