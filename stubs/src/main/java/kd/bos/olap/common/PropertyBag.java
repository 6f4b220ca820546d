/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.common.PropertyBag: named text properties
   (arguments and results of server functions, options of metadata commands). */
package kd.bos.olap.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public PropertyBag set(String name, String value) {
        values.put(name, value);
        return this;
    }

    public String get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public Map<String, String> toMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
