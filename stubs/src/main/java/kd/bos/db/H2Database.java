/* Stand-in for the Kingdee Cosmic platform's database layer: the one in-memory H2 database (SQL Server mode, so
   "top n" and "isnull" work) behind every DBRoute. At first use it creates the tables of every "eb-schema.sql"
   resource on the class path; "create table"/"create index" run as "if not exists", so a table declared in two
   modules' files is created once. Unquoted names keep their case and are matched without case. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class H2Database {

    public static final String SCHEMA_RESOURCE = "eb-schema.sql";

    private static final String URL = "jdbc:h2:mem:epm;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000";

    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*create\\s+table\\s+(?!if\\s+not\\s+exists)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_INDEX = Pattern.compile(
            "^\\s*create\\s+(unique\\s+)?index\\s+(?!if\\s+not\\s+exists)", Pattern.CASE_INSENSITIVE);

    private static final H2Database INSTANCE = new H2Database();

    private volatile boolean initialized;
    private Connection keeper;
    private final Set<String> loadedSchemas = new LinkedHashSet<>();

    private H2Database() {
    }

    public static H2Database getInstance() {
        return INSTANCE;
    }

    /** A new connection (auto-commit) to the database, creating the schema first if needed. */
    public Connection openConnection() throws SQLException {
        init();
        return DriverManager.getConnection(URL, "sa", "");
    }

    private void init() throws SQLException {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                Class.forName("org.h2.Driver");
            } catch (ClassNotFoundException e) {
                throw new SQLException("H2 driver missing from the class path", e);
            }
            keeper = DriverManager.getConnection(URL, "sa", "");
            loadSchemas(keeper);
            initialized = true;
        }
    }

    /** Runs every eb-schema.sql not run yet (also useful after a module is added to the class path). */
    public synchronized void loadSchemas(Connection c) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = H2Database.class.getClassLoader();
        }
        Set<URL> urls = new LinkedHashSet<>();
        try {
            collect(urls, cl.getResources(SCHEMA_RESOURCE));
            ClassLoader own = H2Database.class.getClassLoader();
            if (own != null && own != cl) {
                collect(urls, own.getResources(SCHEMA_RESOURCE));
            }
        } catch (IOException e) {
            throw new SQLException("Cannot list " + SCHEMA_RESOURCE + " resources", e);
        }
        for (URL url : urls) {
            if (!loadedSchemas.add(url.toString())) {
                continue;
            }
            String text;
            try (InputStream in = url.openStream()) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SQLException("Cannot read " + url, e);
            }
            try (Statement st = c.createStatement()) {
                for (String stmt : splitStatements(text)) {
                    String sql = CREATE_TABLE.matcher(stmt).replaceFirst("create table if not exists ");
                    Matcher m = CREATE_INDEX.matcher(sql);
                    if (m.find()) {
                        sql = m.replaceFirst(m.group(1) == null ? "create index if not exists "
                                : "create unique index if not exists ");
                    }
                    try {
                        st.execute(sql);
                    } catch (SQLException e) {
                        throw new SQLException("Schema statement of " + url + " failed: " + sql + " : " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private static void collect(Set<URL> urls, Enumeration<URL> en) {
        while (en.hasMoreElements()) {
            urls.add(en.nextElement());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a script at ";" outside quotes, dropping "--" line comments and empty statements. */
    static List<String> splitStatements(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            if (!inQuote && ch == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
                cur.append('\n');
                continue;
            }
            if (ch == '\'') {
                inQuote = !inQuote;
            }
            if (ch == ';' && !inQuote) {
                add(out, cur);
                continue;
            }
            cur.append(ch);
        }
        add(out, cur);
        return out;
    }

    private static void add(List<String> out, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
        cur.setLength(0);
    }
}
