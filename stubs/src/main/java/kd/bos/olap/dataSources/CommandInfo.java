/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.CommandInfo: base of every
   command sent to the OLAP server; carries the extension properties (trace id, audit settings). */
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.Map;

public abstract class CommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> extProperties;

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }
}
