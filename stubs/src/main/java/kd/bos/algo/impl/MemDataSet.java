/* Stand-in for the Kingdee Cosmic platform: the in-memory implementation of kd.bos.algo.DataSet. It holds the rows as
   Object[] in column order; reading moves a cursor, and every operation (filter, select, orderBy, groupBy, join, …)
   works on the rows not yet read and returns a new MemDataSet. Used by the ORM store (QueryServiceHelper.queryDataSet)
   and by DB.queryDataSet (H2 results are copied in). */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean closed;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(inferFields(fieldNames, rows)), rows);
    }

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows == null ? new ArrayList<Object[]>() : rows;
    }

    private static Field[] inferFields(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType type = DataType.AnyType;
            if (rows != null) {
                for (Object[] r : rows) {
                    if (r != null && i < r.length && r[i] != null) {
                        type = DataType.fromValue(r[i]);
                        break;
                    }
                }
            }
            fields[i] = new Field(names[i], type);
        }
        return fields;
    }

    private List<Object[]> remaining() {
        return cursor == 0 ? rows : rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return !closed && cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more rows in the DataSet");
        }
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, new ArrayList<>(remaining()));
    }

    @Override
    public DataSet filter(String expr) {
        RowExpression e = new RowExpression(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (e.test(new ArrayRow(rowMeta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    @Override
    public DataSet select(String[] fields) {
        int n = fields.length;
        RowExpression[] exprs = new RowExpression[n];
        Field[] outFields = new Field[n];
        for (int i = 0; i < n; i++) {
            String[] ea = splitAlias(fields[i]);
            int idx = rowMeta.getFieldIndex(ea[0], false);
            if (idx >= 0) {
                Field f = rowMeta.getField(idx);
                outFields[i] = new Field(ea[1], f.getName(), f.getDataType(), true);
            } else {
                exprs[i] = new RowExpression(ea[0]);
                outFields[i] = new Field(ea[1], DataType.AnyType);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] o = new Object[n];
            ArrayRow row = new ArrayRow(rowMeta, r);
            for (int i = 0; i < n; i++) {
                o[i] = exprs[i] == null ? row.get(outFields[i].getName()) : exprs[i].eval(row);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(outFields), out);
    }

    /** "expr as alias" / "expr alias" / "name" -> {expr, alias}. */
    static String[] splitAlias(String item) {
        String s = item.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        int as = lower.lastIndexOf(" as ");
        if (as > 0) {
            return new String[]{s.substring(0, as).trim(), s.substring(as + 4).trim()};
        }
        int sp = s.lastIndexOf(' ');
        if (sp > 0 && s.indexOf('(') < 0 && s.indexOf('\'') < 0) {
            String tail = s.substring(sp + 1);
            String head = s.substring(0, sp).trim();
            if (tail.matches("[A-Za-z_][A-Za-z0-9_]*") && head.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                return new String[]{head, tail};
            }
        }
        return new String[]{s, s};
    }

    @Override
    public DataSet orderBy(String[] fields) {
        final int n = fields.length;
        final int[] idx = new int[n];
        final boolean[] desc = new boolean[n];
        for (int i = 0; i < n; i++) {
            String[] p = fields[i].trim().split("\\s+");
            idx[i] = rowMeta.getFieldIndex(p[0], true);
            desc[i] = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < n; i++) {
                    int c = RowExpression.compare(a[idx[i]], b[idx[i]]);
                    if (c != 0) {
                        return desc[i] ? -c : c;
                    }
                }
                return 0;
            }
        });
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Object[]> out = new ArrayList<>(remaining());
        for (DataSet o : others) {
            while (o.hasNext()) {
                Row r = o.next();
                Object[] v = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = r.get(i);
                }
                out.add(v);
            }
        }
        return new MemDataSet(rowMeta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : remaining()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return new MemDataSet(rowMeta, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rem = remaining();
        return new MemDataSet(rowMeta, new ArrayList<>(rem.subList(0, Math.min(n, rem.size()))));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        RowExpression e = new RowExpression(expr);
        Field[] fs = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        List<Object[]> out = new ArrayList<>();
        DataType type = DataType.AnyType;
        for (Object[] r : remaining()) {
            Object[] o = Arrays.copyOf(r, fs.length);
            o[fs.length - 1] = e.eval(new ArrayRow(rowMeta, r));
            if (type == DataType.AnyType && o[fs.length - 1] != null) {
                type = DataType.fromValue(o[fs.length - 1]);
            }
            out.add(o);
        }
        fs[fs.length - 1] = new Field(alias, type);
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<String> drop = new LinkedHashSet<>();
        for (String f : fields) {
            drop.add(f.trim().toLowerCase(Locale.ROOT));
        }
        List<String> keep = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            if (!drop.contains(name.toLowerCase(Locale.ROOT))) {
                keep.add(name);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupby(fields == null ? new String[0] : fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new MemGroupby(new String[0]);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new MemJoin(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new MemJoin(right, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new MemJoin(right, JoinType.LEFT);
    }

    /** Reads all remaining rows of any DataSet into Object[]s. */
    static List<Object[]> drain(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    private final class MemGroupby implements GroupbyDataSet {

        private final int[] keyIdx;
        private final List<String> aggKinds = new ArrayList<>();
        private final List<Integer> aggIdx = new ArrayList<>();
        private final List<String> aggAlias = new ArrayList<>();

        MemGroupby(String[] fields) {
            keyIdx = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                keyIdx[i] = rowMeta.getFieldIndex(fields[i].trim(), true);
            }
        }

        private GroupbyDataSet add(String kind, String field, String alias) {
            aggKinds.add(kind);
            aggIdx.add(field == null ? -1 : rowMeta.getFieldIndex(field.trim(), true));
            aggAlias.add(alias);
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return add("sum", field, alias);
        }

        @Override
        public GroupbyDataSet count() {
            return add("count", null, "count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, field);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return add("max", field, alias);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, field);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return add("min", field, alias);
        }

        @Override
        public DataSet finish() {
            int k = keyIdx.length;
            int a = aggKinds.size();
            Field[] fs = new Field[k + a];
            for (int i = 0; i < k; i++) {
                fs[i] = rowMeta.getField(keyIdx[i]);
            }
            for (int j = 0; j < a; j++) {
                String kind = aggKinds.get(j);
                DataType t = "count".equals(kind) ? DataType.LongType
                        : ("sum".equals(kind) ? DataType.BigDecimalType : rowMeta.getField(aggIdx.get(j)).getDataType());
                fs[k + j] = new Field(aggAlias.get(j), t);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : remaining()) {
                Object[] keyVals = new Object[k];
                for (int i = 0; i < k; i++) {
                    keyVals[i] = r[keyIdx[i]];
                }
                List<Object> key = Arrays.asList(keyVals);
                Object[] g = groups.get(key);
                if (g == null) {
                    g = new Object[k + a];
                    System.arraycopy(keyVals, 0, g, 0, k);
                    for (int j = 0; j < a; j++) {
                        if ("count".equals(aggKinds.get(j))) {
                            g[k + j] = 0L;
                        }
                    }
                    groups.put(key, g);
                }
                for (int j = 0; j < a; j++) {
                    String kind = aggKinds.get(j);
                    if ("count".equals(kind)) {
                        g[k + j] = (Long) g[k + j] + 1;
                        continue;
                    }
                    Object v = r[aggIdx.get(j)];
                    if (v == null) {
                        continue;
                    }
                    Object cur = g[k + j];
                    if ("sum".equals(kind)) {
                        BigDecimal b = ArrayRow.toBigDecimal(v);
                        g[k + j] = cur == null ? b : ((BigDecimal) cur).add(b);
                    } else if (cur == null) {
                        g[k + j] = v;
                    } else {
                        int c = RowExpression.compare(v, cur);
                        if (("max".equals(kind) && c > 0) || ("min".equals(kind) && c < 0)) {
                            g[k + j] = v;
                        }
                    }
                }
            }
            List<Object[]> out = new ArrayList<>(groups.values());
            if (k == 0 && out.isEmpty() && a > 0) {
                Object[] g = new Object[a];
                for (int j = 0; j < a; j++) {
                    g[j] = "count".equals(aggKinds.get(j)) ? 0L : null;
                }
                out.add(g);
            }
            return new MemDataSet(new RowMeta(fs), out);
        }
    }

    private final class MemJoin implements JoinDataSet {

        private final DataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        MemJoin(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta rm = right.getRowMeta();
            List<Object[]> rightRows = drain(right);
            List<Object[]> leftRows = new ArrayList<>(remaining());
            String[] lf = leftFields == null ? rowMeta.getFieldNames() : leftFields;
            String[] rf = rightFields == null ? new String[0] : rightFields;
            int[] li = new int[lf.length];
            int[] ri = new int[rf.length];
            List<Field> fs = new ArrayList<>();
            for (int i = 0; i < lf.length; i++) {
                String[] ea = splitAlias(lf[i]);
                li[i] = rowMeta.getFieldIndex(ea[0], true);
                fs.add(new Field(ea[1], rowMeta.getField(li[i]).getDataType()));
            }
            for (int i = 0; i < rf.length; i++) {
                String[] ea = splitAlias(rf[i]);
                ri[i] = rm.getFieldIndex(ea[0], true);
                fs.add(new Field(ea[1], rm.getField(ri[i]).getDataType()));
            }
            int[] lk = new int[on.size()];
            int[] rk = new int[on.size()];
            for (int i = 0; i < on.size(); i++) {
                lk[i] = rowMeta.getFieldIndex(on.get(i)[0], true);
                rk[i] = rm.getFieldIndex(on.get(i)[1], true);
            }
            Map<List<Object>, List<Object[]>> rightIndex = new LinkedHashMap<>();
            for (Object[] r : rightRows) {
                rightIndex.computeIfAbsent(key(r, rk), x -> new ArrayList<>()).add(r);
            }
            Set<Object[]> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<Object[], Boolean>());
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : leftRows) {
                List<Object[]> matches = rightIndex.get(key(l, lk));
                if (matches == null || matches.isEmpty()) {
                    if (type == JoinType.LEFT || type == JoinType.FULL) {
                        out.add(combine(l, null, li, ri));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    matchedRight.add(r);
                    out.add(combine(l, r, li, ri));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Object[] r : rightRows) {
                    if (!matchedRight.contains(r)) {
                        out.add(combine(null, r, li, ri));
                    }
                }
            }
            return new MemDataSet(new RowMeta(fs.toArray(new Field[0])), out);
        }

        private List<Object> key(Object[] r, int[] idx) {
            List<Object> k = new ArrayList<>(idx.length);
            for (int i : idx) {
                Object v = r[i];
                k.add(v instanceof Number ? ArrayRow.toBigDecimal(v).stripTrailingZeros() : v);
            }
            return k;
        }

        private Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
            Object[] o = new Object[li.length + ri.length];
            for (int i = 0; i < li.length; i++) {
                o[i] = l == null ? null : l[li[i]];
            }
            for (int i = 0; i < ri.length; i++) {
                o[li.length + i] = r == null ? null : r[ri[i]];
            }
            return o;
        }
    }
}
