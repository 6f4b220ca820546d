/* Stand-in for the Kingdee Cosmic platform class kd.bos.db.DB: raw SQL against the route's database. Here every route
   runs on the one in-memory H2 database of kd.bos.db.H2Database (SQL Server mode; tables from the modules'
   eb-schema.sql). Statements join the thread's TX transaction when one is open, else they commit at once.
   Query results are read fully into an in-memory DataSet (kd.bos.algo.impl.MemDataSet). The id sequence behind
   genGlobalLongId is process-wide and also serves the ORM store. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.db.tx.TX;

public final class DB {

    /** The process-wide id sequence (ids of saved objects and of rows inserted by the code). */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong(1000000000000000000L);

    private DB() {
    }

    private interface SqlWork<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(DBRoute route, String sql, SqlWork<T> work) {
        Connection c = null;
        boolean own = false;
        try {
            c = TX.currentConnection();
            if (c == null) {
                c = H2Database.getInstance().openConnection();
                own = true;
            }
            return work.run(c);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed on route " + route + ": " + shorten(sql) + " : "
                    + shorten(String.valueOf(e.getMessage())), e);
        } finally {
            if (own && c != null) {
                try {
                    c.close();
                } catch (SQLException ignore) {
                    // closing an in-memory connection cannot lose data
                }
            }
        }
    }

    private interface StatementWork<T> {
        T run(Connection c, String text, Object[] ps) throws Exception;
    }

    /** Runs a parameterised statement; beyond MAX_PARAMS parameters their values go into the text instead. */
    private static <T> T run(DBRoute route, String sql, Object[] params, StatementWork<T> work) {
        Object[] given = flatParams(params);
        boolean inlined = tooManyParams(given);
        String text = inlined ? inline(ksql(sql), given) : ksql(sql);
        Object[] ps = inlined ? new Object[0] : given;
        return run(route, text, c -> work.run(c, text, ps));
    }

    private static String ksql(String sql) {
        String s = sql.trim();
        if (s.startsWith("/*dialect*/")) {
            s = s.substring("/*dialect*/".length());
        }
        return s;
    }

    private static Object[] flatParams(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        return params;
    }

    /** H2 takes at most 100000 parameters; beyond MAX_PARAMS (IN lists of 200k ids) the values go into the text. */
    private static final int MAX_PARAMS = 50000;

    private static boolean tooManyParams(Object[] params) {
        return params.length > MAX_PARAMS;
    }

    /** The statement with every "?" outside quotes replaced by the SQL literal of its parameter. */
    private static String inline(String sql, Object[] params) {
        StringBuilder sb = new StringBuilder(sql.length() + params.length * 8);
        boolean inQuote = false;
        int p = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                inQuote = !inQuote;
            }
            if (ch == '?' && !inQuote) {
                if (p >= params.length) {
                    throw new IllegalArgumentException("More \"?\" than parameters in: " + shorten(sql));
                }
                sb.append(literal(toJdbc(params[p++])));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        }
        if (v instanceof Timestamp) {
            return "TIMESTAMP '" + v + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private static String shorten(String sql) {
        return sql.length() > 2000 ? sql.substring(0, 2000) + "…" : sql;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    private static Object toJdbc(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Date || v instanceof Timestamp || v instanceof java.sql.Time) {
            return v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) v);
        }
        return v;
    }

    private static Object fromJdbc(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof java.sql.Blob) {
            java.sql.Blob blob = (java.sql.Blob) v;
            return blob.getBytes(1, (int) blob.length());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        return v;
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String label = md.getColumnLabel(i + 1);
            fields[i] = new Field(label, DataType.fromSqlType(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = fromJdbc(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    // ---------------------------------------------------------------- queries

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return run(route, sql, params, (c, text, ps) -> {
            try (PreparedStatement st = c.prepareStatement(text)) {
                bind(st, ps);
                try (ResultSet rs = st.executeQuery()) {
                    return toDataSet(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    // ---------------------------------------------------------------- changes

    /** Runs a statement (several ";"-separated statements when there are no parameters). */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        return run(route, sql, params, (c, text, ps) -> {
            if (ps.length == 0) {
                try (Statement st = c.createStatement()) {
                    return st.execute(text);
                }
            }
            try (PreparedStatement st = c.prepareStatement(text)) {
                bind(st, ps);
                return st.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Runs an insert/update/delete and gives the number of rows it touched. */
    public static int update(DBRoute route, String sql, Object... params) {
        return run(route, sql, params, (c, text, ps) -> {
            try (PreparedStatement st = c.prepareStatement(text)) {
                bind(st, ps);
                return st.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    /** Runs the statement once per parameter row; gives the rows touched per run. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        final String text = ksql(sql);
        return run(route, text, c -> {
            if (paramRows == null || paramRows.isEmpty()) {
                return new int[0];
            }
            try (PreparedStatement st = c.prepareStatement(text)) {
                for (Object[] row : paramRows) {
                    bind(st, flatParams(row));
                    st.addBatch();
                }
                return st.executeBatch();
            }
        });
    }

    // ---------------------------------------------------------------- metadata

    /** [sic] the platform's name: true when the table exists. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        return run(route, tableName, c -> {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getTables(null, null, null, new String[]{"TABLE", "BASE TABLE"})) {
                while (rs.next()) {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** The columns of a table: name (lower case) and SQL type name (lower case). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return run(route, tableName, c -> {
            List<FieldInfo> out = new ArrayList<>();
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, null, null)) {
                while (rs.next()) {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        out.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT),
                                rs.getString("TYPE_NAME").toLowerCase(Locale.ROOT)));
                    }
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- ids

    public static long genGlobalLongId() {
        return ID_SEQUENCE.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID_SEQUENCE.incrementAndGet();
        }
        return ids;
    }
}
