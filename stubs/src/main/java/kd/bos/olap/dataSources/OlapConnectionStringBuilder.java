/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapConnectionStringBuilder:
   builds "Provider=…;Data Source=…;Timeout=…;Initial Catalog=…;Persistent Sandbox Name=…" for OlapConnection. */
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class OlapConnectionStringBuilder {

    static final String PROVIDER = "Provider";
    static final String DATA_SOURCE = "Data Source";
    static final String TIMEOUT = "Timeout";
    static final String INITIAL_CATALOG = "Initial Catalog";
    static final String PERSISTENT_SANDBOX_NAME = "Persistent Sandbox Name";

    private final Map<String, String> values = new LinkedHashMap<>();

    public OlapConnectionStringBuilder() {
    }

    public OlapConnectionStringBuilder(String connectionString) {
        values.putAll(parse(connectionString));
    }

    public String getProvider() {
        return values.get(PROVIDER);
    }

    public void setProvider(String provider) {
        put(PROVIDER, provider);
    }

    public String getDataSource() {
        return values.get(DATA_SOURCE);
    }

    public void setDataSource(String dataSource) {
        put(DATA_SOURCE, dataSource);
    }

    public int getTimeout() {
        String t = values.get(TIMEOUT);
        return t == null ? 0 : Integer.parseInt(t);
    }

    public void setTimeout(int timeout) {
        put(TIMEOUT, String.valueOf(timeout));
    }

    public String getInitialCatalog() {
        return values.get(INITIAL_CATALOG);
    }

    public void setInitialCatalog(String catalog) {
        put(INITIAL_CATALOG, catalog);
    }

    public String getPersistentSandboxName() {
        return values.get(PERSISTENT_SANDBOX_NAME);
    }

    public void setPersistentSandboxName(String sandboxName) {
        put(PERSISTENT_SANDBOX_NAME, sandboxName);
    }

    private void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    static Map<String, String> parse(String connectionString) {
        Map<String, String> out = new LinkedHashMap<>();
        if (connectionString == null) {
            return out;
        }
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            for (String known : new String[]{PROVIDER, DATA_SOURCE, TIMEOUT, INITIAL_CATALOG, PERSISTENT_SANDBOX_NAME}) {
                if (known.toLowerCase(Locale.ROOT).equals(key.toLowerCase(Locale.ROOT))) {
                    key = known;
                }
            }
            out.put(key, part.substring(eq + 1).trim());
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
