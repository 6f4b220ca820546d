/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") server: one in-memory cube. Cells are kept per measure, keyed by
   their members (dimension and member names match without case), in the base layer and in the overlays of persistent
   sandboxes; a connection's temporary sandbox adds one more overlay. Members synced as DynamicCalc or
   DynamicCalcAndStored with aggregation factors are computed from their children when read. Every write is a
   transaction whose trace id, time and command are kept, with the history of each cell it changed. */
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.metadata.MemberStorageTypes;

public class CubeStore {

    public static final String DEFAULT_MEASURE = "FMONEY";
    private static final int MAX_HISTORY = 200;

    /** A stored cell: its members (dimension in lower case -> member as written) and value; deleted marks an overlay hole. */
    static final class Cell {
        final Map<String, String> members;
        final Object value;
        final boolean deleted;

        Cell(Map<String, String> members, Object value, boolean deleted) {
            this.members = members;
            this.value = value;
            this.deleted = deleted;
        }
    }

    /** A member's storage type and the children it is computed from (member in lower case, sign). */
    static final class MemberMeta {
        final String name;
        MemberStorageTypes storageType = MemberStorageTypes.Stored;
        final List<Object[]> factors = new ArrayList<>();

        MemberMeta(String name) {
            this.name = name;
        }
    }

    static final class Sandbox {
        final String name;
        final Set<String> measures = new LinkedHashSet<>();
        final Map<String, LinkedHashMap<String, Cell>> overlay = new HashMap<>();

        Sandbox(String name) {
            this.name = name;
        }
    }

    static final class History {
        final long transactionId;
        final long traceId;
        final Date time;
        final Object value;

        History(long transactionId, long traceId, Date time, Object value) {
            this.transactionId = transactionId;
            this.traceId = traceId;
            this.time = time;
            this.value = value;
        }
    }

    private final String name;
    private final Map<String, String> dimensions = new LinkedHashMap<>();
    private final Map<String, String> measures = new LinkedHashMap<>();
    private final Map<String, Map<String, MemberMeta>> members = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Cell>> base = new HashMap<>();
    private final Map<String, Sandbox> sandboxes = new LinkedHashMap<>();
    private final Map<String, Deque<History>> histories = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>();

    CubeStore(String name) {
        this.name = name;
        measures.put(lower(DEFAULT_MEASURE), DEFAULT_MEASURE);
    }

    public String getName() {
        return name;
    }

    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    /** The key of a cell: its (dimension, member) pairs in dimension order, without case. */
    static String key(Map<String, String> dimToMember) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : dimToMember.entrySet()) {
            sorted.put(lower(e.getKey()), lower(e.getValue()));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('\u0001').append(e.getValue()).append('\u0002');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ metadata

    synchronized void addDimension(String dim) {
        dimensions.putIfAbsent(lower(dim), dim);
    }

    synchronized void dropDimension(String dim) {
        String d = lower(dim);
        dimensions.remove(d);
        members.remove(d);
        removeCellsWhere(d, null);
    }

    synchronized List<String> getDimensionNames() {
        return new ArrayList<>(dimensions.values());
    }

    synchronized void addMeasure(String measure) {
        measures.putIfAbsent(lower(measure), measure);
    }

    synchronized void dropMeasure(String measure) {
        measures.remove(lower(measure));
        base.remove(lower(measure));
    }

    synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Creates or alters a member; factors null keeps the ones it has. */
    synchronized void putMember(String dim, String member, MemberStorageTypes storageType, List<AggFactorMetadataItem> factors) {
        addDimension(dim);
        MemberMeta meta = members.computeIfAbsent(lower(dim), k -> new HashMap<>())
                .computeIfAbsent(lower(member), k -> new MemberMeta(member));
        if (storageType != null) {
            meta.storageType = storageType;
        }
        if (factors != null) {
            meta.factors.clear();
            for (AggFactorMetadataItem f : factors) {
                if (f == null || f.getName() == null || f.getOperator() == AggOperators.NoConsolidationInCurrentDimension) {
                    continue;
                }
                BigDecimal sign = f.getOperator() == AggOperators.SUBTRACT ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                meta.factors.add(new Object[]{lower(f.getName()), sign});
            }
        }
    }

    /** Drops members (pairs {dimension, member}) with their cells. */
    synchronized void removeMembers(List<String[]> dimAndMembers) {
        for (String[] dm : dimAndMembers) {
            Map<String, MemberMeta> dimMembers = members.get(lower(dm[0]));
            if (dimMembers != null) {
                dimMembers.remove(lower(dm[1]));
            }
            removeCellsWhere(lower(dm[0]), lower(dm[1]));
        }
    }

    private void removeCellsWhere(String dim, String member) {
        List<Map<String, LinkedHashMap<String, Cell>>> layers = new ArrayList<>();
        layers.add(base);
        for (Sandbox s : sandboxes.values()) {
            layers.add(s.overlay);
        }
        for (Map<String, LinkedHashMap<String, Cell>> layer : layers) {
            for (LinkedHashMap<String, Cell> cells : layer.values()) {
                cells.values().removeIf(c -> {
                    for (Map.Entry<String, String> e : c.members.entrySet()) {
                        if (e.getKey().equals(dim) && (member == null || lower(e.getValue()).equals(member))) {
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
    }

    /** The members of a dimension: the synced ones and those that hold cells. */
    synchronized List<String> getMembers(String dim, OlapSession session) {
        String d = lower(dim);
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, MemberMeta> metas = members.get(d);
        if (metas != null) {
            for (MemberMeta m : metas.values()) {
                out.putIfAbsent(lower(m.name), m.name);
            }
        }
        for (String measure : measures.keySet()) {
            for (Cell c : effective(measure, session).values()) {
                String m = c.members.get(d);
                if (m != null) {
                    out.putIfAbsent(lower(m), m);
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    boolean isCalc(String dimLower, String memberLower) {
        Map<String, MemberMeta> metas = members.get(dimLower);
        MemberMeta meta = metas == null ? null : metas.get(memberLower);
        return meta != null && meta.storageType != MemberStorageTypes.Stored && !meta.factors.isEmpty();
    }

    /** The stored members a member stands for, with the coefficient each adds in with (itself, 1, when stored). */
    Map<String, BigDecimal> expand(String dimLower, String memberLower) {
        Map<String, BigDecimal> out = new LinkedHashMap<>();
        expand(dimLower, memberLower, BigDecimal.ONE, out, new HashSet<String>());
        return out;
    }

    private void expand(String dimLower, String memberLower, BigDecimal coef, Map<String, BigDecimal> out, Set<String> path) {
        if (!isCalc(dimLower, memberLower)) {
            out.merge(memberLower, coef, BigDecimal::add);
            return;
        }
        if (!path.add(memberLower)) {
            throw new OlapServerRuntimeException("Cyclic aggregation of member " + memberLower + " in dimension " + dimLower);
        }
        for (Object[] f : members.get(dimLower).get(memberLower).factors) {
            expand(dimLower, (String) f[0], coef.multiply((BigDecimal) f[1]), out, path);
        }
        path.remove(memberLower);
    }

    // ------------------------------------------------------------------ sandboxes

    synchronized void createSandbox(String sandbox, String[] sandboxMeasures) {
        Sandbox s = sandboxes.computeIfAbsent(lower(sandbox), k -> new Sandbox(sandbox));
        if (sandboxMeasures == null || sandboxMeasures.length == 0) {
            s.measures.add(lower(DEFAULT_MEASURE));
        } else {
            for (String m : sandboxMeasures) {
                s.measures.add(lower(m));
                addMeasure(m);
            }
        }
    }

    synchronized void dropSandbox(String sandbox) {
        sandboxes.remove(lower(sandbox));
    }

    /** The cube's measures, then one "<sandbox>$<measure>" per sandbox measure. */
    synchronized List<String> getMeasureNames() {
        List<String> out = new ArrayList<>(measures.values());
        for (Sandbox s : sandboxes.values()) {
            for (String m : s.measures) {
                out.add(s.name + "$" + measures.getOrDefault(m, m));
            }
        }
        return out;
    }

    private Sandbox sandboxOf(OlapSession session, String measureLower, boolean create) {
        if (session == null || session.getPersistentSandbox() == null) {
            return null;
        }
        Sandbox s = sandboxes.get(lower(session.getPersistentSandbox()));
        if (s == null && create) {
            s = new Sandbox(session.getPersistentSandbox());
            sandboxes.put(lower(s.name), s);
        }
        if (s != null && create) {
            s.measures.add(measureLower);
        }
        return s;
    }

    // ------------------------------------------------------------------ cells

    /** The cells a session sees for a measure: base, then its persistent sandbox, then its temporary sandbox. */
    synchronized LinkedHashMap<String, Cell> effective(String measure, OlapSession session) {
        String m = lower(measure);
        LinkedHashMap<String, Cell> out = new LinkedHashMap<>();
        LinkedHashMap<String, Cell> b = base.get(m);
        if (b != null) {
            out.putAll(b);
        }
        Sandbox s = sandboxOf(session, m, false);
        if (s != null) {
            apply(out, s.overlay.get(m));
        }
        OlapSession.TempSandbox temp = session == null ? null : session.getTempSandbox();
        if (temp != null) {
            apply(out, temp.overlay.get(m));
        }
        return out;
    }

    private static void apply(Map<String, Cell> out, Map<String, Cell> overlay) {
        if (overlay == null) {
            return;
        }
        for (Map.Entry<String, Cell> e : overlay.entrySet()) {
            if (e.getValue().deleted) {
                out.remove(e.getKey());
            } else {
                out.put(e.getKey(), e.getValue());
            }
        }
    }

    private String layerName(OlapSession session) {
        if (session != null && session.getTempSandbox() != null) {
            return "#temp" + System.identityHashCode(session);
        }
        return session == null || session.getPersistentSandbox() == null ? "" : lower(session.getPersistentSandbox());
    }

    /**
     * Writes cells into the session's top layer in one transaction. Each row: {Map dim->member, value}; a null value
     * deletes; with increment a number is added to the number there. Gives the changes made:
     * {Map dimension (as first named) -> member, old value, new value}.
     */
    synchronized List<Object[]> write(String measure, List<Object[]> rows, boolean increment, OlapSession session,
                                      Transaction tx) {
        String m = lower(measure);
        addMeasure(measure);
        LinkedHashMap<String, Cell> target;
        boolean overlay;
        OlapSession.TempSandbox temp = session == null ? null : session.getTempSandbox();
        if (temp != null) {
            target = temp.overlay.computeIfAbsent(m, k -> new LinkedHashMap<>());
            overlay = true;
        } else {
            Sandbox s = sandboxOf(session, m, true);
            overlay = s != null;
            target = overlay ? s.overlay.computeIfAbsent(m, k -> new LinkedHashMap<>())
                    : base.computeIfAbsent(m, k -> new LinkedHashMap<>());
        }
        LinkedHashMap<String, Cell> current = effective(measure, session);
        List<Object[]> changes = new ArrayList<>();
        String layer = layerName(session);
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            Map<String, String> dimToMember = (Map<String, String>) row[0];
            Map<String, String> cellMembers = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : dimToMember.entrySet()) {
                if (e.getValue() == null) {
                    throw new OlapServerRuntimeException("No member given for dimension " + e.getKey());
                }
                addDimension(e.getKey());
                cellMembers.put(lower(e.getKey()), e.getValue());
            }
            String k = key(dimToMember);
            Object value = normalize(row[1]);
            Cell old = current.get(k);
            Object oldValue = old == null ? null : old.value;
            if (value != null && increment && oldValue instanceof BigDecimal && value instanceof BigDecimal) {
                value = ((BigDecimal) oldValue).add((BigDecimal) value);
            }
            if (value == null) {
                if (overlay) {
                    target.put(k, new Cell(cellMembers, null, true));
                } else {
                    target.remove(k);
                }
                current.remove(k);
            } else {
                target.remove(k);
                target.put(k, new Cell(cellMembers, value, false));
                current.put(k, target.get(k));
            }
            if (oldValue != null || value != null) {
                Map<String, String> named = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : cellMembers.entrySet()) {
                    named.put(dimensions.getOrDefault(e.getKey(), e.getKey()), e.getValue());
                }
                changes.add(new Object[]{named, oldValue, value});
            }
            if (tx != null) {
                Deque<History> h = histories.computeIfAbsent(layer + "|" + m + "|" + k, x -> new ArrayDeque<>());
                h.addFirst(new History(tx.id, tx.traceId, tx.time, value));
                while (h.size() > MAX_HISTORY) {
                    h.removeLast();
                }
            }
        }
        return changes;
    }

    static Object normalize(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new OlapServerRuntimeException("value " + v + " out of range");
            }
            return BigDecimal.valueOf(d);
        }
        if (v instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return v.toString();
    }

    /** History of a cell in the session's layer, newest first. */
    synchronized List<History> history(String measure, Map<String, String> dimToMember, OlapSession session) {
        Deque<History> h = histories.get(layerName(session) + "|" + lower(measure) + "|" + key(dimToMember));
        return h == null ? Collections.<History>emptyList() : new ArrayList<>(h);
    }

    /** The value of one cell (members in lower case), computing dynamic-calc members from their children. */
    Object value(Map<String, Cell> cells, Map<String, String> ctx) {
        for (Map.Entry<String, String> e : ctx.entrySet()) {
            if (isCalc(e.getKey(), e.getValue())) {
                BigDecimal sum = null;
                for (Map.Entry<String, BigDecimal> leaf : expand(e.getKey(), e.getValue()).entrySet()) {
                    Map<String, String> sub = new HashMap<>(ctx);
                    sub.put(e.getKey(), leaf.getKey());
                    Object v = value(cells, sub);
                    if (v instanceof BigDecimal) {
                        BigDecimal part = ((BigDecimal) v).multiply(leaf.getValue());
                        sum = sum == null ? part : sum.add(part);
                    }
                }
                return sum;
            }
        }
        Cell c = cells.get(key(ctx));
        return c == null ? null : c.value;
    }

    /** True when a member (any case) is computed from children. */
    synchronized boolean isCalcMember(String dim, String member) {
        return isCalc(lower(dim), lower(member));
    }

    /** The members of a dimension that have metadata (lower case). */
    synchronized Set<String> getMembersMeta(String dim) {
        Map<String, MemberMeta> metas = members.get(lower(dim));
        return metas == null ? Collections.<String>emptySet() : new HashSet<>(metas.keySet());
    }

    /** A transaction of the server: id, trace id (decimal), time and the command text. */
    static final class Transaction {
        final long id;
        final long traceId;
        final Date time;
        final String command;

        Transaction(long id, long traceId, Date time, String command) {
            this.id = id;
            this.traceId = traceId;
            this.time = time;
            this.command = command;
        }
    }
}
