/* Stand-in for the Kingdee Cosmic platform's ORM engine and business database: an in-memory store of DynamicObjects
   per entity name, used by QueryServiceHelper, BusinessDataServiceHelper, SaveServiceHelper, DeleteServiceHelper and
   ORM. Saving stores a copy (new ids from kd.bos.db.DB.genGlobalLongId for the object and its entry rows); loading
   gives copies whose base data is the current stored object. Paths are read across base data ("model.number"),
   entries and multi base data ("entryentity.account.id", "checker.fbasedataid_id"), "x_id" is the id in base data x.
   Queries give one flat row per entry row when entry fields are selected (rows of an empty entry give nulls), filters
   on the selected entry then hold per row; a filter on another entry holds when some of its rows match. Select items:
   paths, "path as alias" / "path alias", '||' concatenations of paths and 'text' literals, and count/max/min/sum/avg
   over all rows. A base-data value read without ".id" gives its id; an empty id reads as 0. An entity whose metadata
   names tables of the business database stays in step with them (TableSync). */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * A single shared instance holds the stored objects in `tables` (entity name to a store key to a
 * snapshot) and in `idIndex` (store key to the entities holding it), and every public instance
 * method synchronizes on it. `save` fills in missing ids, passes the object to `sync`, and keeps a
 * copy that is not refreshed. `load`, `loadByPks` and `findReference` return copies refreshed to
 * `LOAD_DEPTH`, and `load` and `loadByPks` register them with `sync`. `query` parses the select
 * items and expands each root into one binding per combination of entry rows. It then keeps the
 * bindings that pass the filters and evaluates each item by walking its path; the results are
 * folded into one aggregate row, or sorted and paged. `delete`, `load`, `exists` and `query` start
 * by clearing the cache of `inSets`, so the sets built for "in" lists last only for one call.
 */
public final class OrmStore {

    private static final OrmStore INSTANCE = new OrmStore();

    /** Depth to which loaded copies replace base-data references by the current stored objects. */
    private static final int LOAD_DEPTH = 3;

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private final Map<Object, Set<String>> idIndex = new HashMap<>();
    private final TableSync sync = new TableSync();

    private OrmStore() {
    }

    public static OrmStore get() {
        return INSTANCE;
    }

    /** The result of a flat query: column names (select aliases) and rows. */
    public static final class QueryResult {
        public final String[] names;
        public final List<Object[]> rows;

        QueryResult(String[] names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    // ================================================================== keys and references
    /** The store key of a primary key value: numbers (and digit strings) as Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
            return s;
        }
        return pk;
    }

    public static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).trim().isEmpty());
    }

    public synchronized void clear() {
        tables.clear();
        idIndex.clear();
    }

    /** A loaded copy of the referenced object: from the entity when given, else the only stored object with the id. */
    public synchronized DynamicObject findReference(String entity, Object id) {
        DynamicObject stored = storedRef(entity, id);
        return stored == null ? null : copy(stored, new IdentityHashMap<>(), LOAD_DEPTH);
    }

    private DynamicObject storedRef(String entity, Object id) {
        Object k = key(id);
        if (entity != null) {
            Map<Object, DynamicObject> t = tables.get(entity);
            if (t != null && t.containsKey(k)) {
                return t.get(k);
            }
        }
        Set<String> owners = idIndex.get(k);
        if (owners != null && owners.size() == 1) {
            Map<Object, DynamicObject> t = tables.get(owners.iterator().next());
            return t == null ? null : t.get(k);
        }
        return null;
    }

    private DynamicObject fresh(DynamicObject ref) {
        String name = ref.getDynamicObjectType().getName();
        Map<Object, DynamicObject> t = name == null ? null : tables.get(name);
        if (t != null) {
            DynamicObject stored = t.get(key(ref.getValues().get("id")));
            if (stored != null) {
                return stored;
            }
        }
        return ref;
    }

    // ================================================================== copies
    private DynamicObject copy(DynamicObject o, IdentityHashMap<DynamicObject, DynamicObject> seen, int depth) {
        DynamicObject done = seen.get(o);
        if (done != null) {
            return done;
        }
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        seen.put(o, c);
        c.getValues().clear();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            c.getValues().put(e.getKey(), copyValue(e.getValue(), c, seen, depth));
        }
        return c;
    }

    private Object copyValue(Object v, DynamicObject owner, IdentityHashMap<DynamicObject, DynamicObject> seen, int depth) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                DynamicObject r = copy(row, seen, depth);
                r.setParent(owner);
                c.add(r);
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (depth > 0) {
                ref = fresh(ref);
            }
            return copy(ref, seen, Math.max(0, depth - 1));
        }
        if (v instanceof LocaleString) {
            return LocaleString.fromMap((LocaleString) v);
        }
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        return v;
    }

    // ================================================================== save / delete
    /** Gives ids to the object and its entry rows where missing, and stores a copy. */
    public synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        if (entity == null || entity.isEmpty()) {
            throw new IllegalArgumentException("cannot save a DynamicObject whose type has no entity name: " + obj);
        }
        assignIds(obj);
        sync.save(obj);
        Object k = key(obj.getPkValue());
        DynamicObject snapshot = copy(obj, new IdentityHashMap<>(), 0);
        tables.computeIfAbsent(entity, n -> new LinkedHashMap<>()).put(k, snapshot);
        idIndex.computeIfAbsent(k, x -> new HashSet<>()).add(entity);
    }

    private void assignIds(DynamicObject o) {
        if (isEmptyId(o.getValues().get("id"))) {
            o.set("id", DB.genGlobalLongId());
        }
        for (Object v : new ArrayList<>(o.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (!row.getValues().containsKey("fbasedataid") && !row.getValues().containsKey("fbasedataid_id") && DynamicObject.toLong(row.getValues().get("seq")) == 0L) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        inSets.clear();
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t == null) {
            return 0;
        }
        int n = 0;
        sync.refresh(entity, t.values());
        for (Iterator<Map.Entry<Object, DynamicObject>> it = t.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, DynamicObject> e = it.next();
            if (matches(e.getValue(), filters, null)) {
                it.remove();
                unindex(e.getKey(), entity);
                sync.delete(entity, e.getKey());
                n++;
            }
        }
        return n;
    }

    private void unindex(Object k, String entity) {
        Set<String> owners = idIndex.get(k);
        if (owners != null) {
            owners.remove(entity);
            if (owners.isEmpty()) {
                idIndex.remove(k);
            }
        }
    }

    // ================================================================== load
    /** Copies of the stored objects matching the filters, ordered and cut to top (top <= 0: all). */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        inSets.clear();
        List<DynamicObject> found = new ArrayList<>();
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t != null) {
            sync.refresh(entity, t.values());
            for (DynamicObject o : t.values()) {
                if (matches(o, filters, null)) {
                    found.add(o);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            final List<String[]> keys = parseOrder(orderBy);
            found.sort((a, b) -> {
                for (String[] k : keys) {
                    int c = compareForSort(first(values(a, k[0], null)), first(values(b, k[0], null)));
                    if (c != 0) {
                        return "desc".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : found) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(remembered(copy(o, new IdentityHashMap<>(), LOAD_DEPTH)));
        }
        return out;
    }

    private DynamicObject remembered(DynamicObject loaded) {
        sync.remember(loaded);
        return loaded;
    }

    public synchronized List<DynamicObject> loadByPks(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t != null) {
            sync.refresh(entity, t.values());
        }
        for (int i = 0; t != null && pks != null && i < pks.length; i++) {
            DynamicObject o = t.get(key(pks[i]));
            if (o != null) {
                out.add(remembered(copy(o, new IdentityHashMap<>(), LOAD_DEPTH)));
            }
        }
        return out;
    }

    public synchronized boolean exists(String entity, QFilter[] filters) {
        inSets.clear();
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t != null) {
            sync.refresh(entity, t.values());
            for (DynamicObject o : t.values()) {
                if (matches(o, filters, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ================================================================== query
    private static final class Item {
        String name;
        String agg;          // count/max/min/sum/avg or null
        boolean distinct;
        List<Object> terms;  // String path or Literal
    }

    private static final class Literal {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }
    }

    private static final class Ctx {
        final DynamicObject root;
        final Map<String, DynamicObject> bind;
        Object[] row;

        Ctx(DynamicObject root, Map<String, DynamicObject> bind) {
            this.root = root;
            this.bind = bind;
        }
    }

    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?s)^([\\w.]+|'[^']*')\\s+([\\w]+)$");
    private static final Pattern AGG = Pattern.compile("(?is)^(count|max|min|sum|avg)\\s*\\(\\s*(distinct\\s+)?(.*?)\\s*\\)$");

    /** Flat rows whose columns are the select items; start/limit cut the ordered rows (limit <= 0: all). */
    public synchronized QueryResult query(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        inSets.clear();
        List<Item> items = parseSelect(fields);
        List<String> paths = new ArrayList<>();
        for (Item it : items) {
            for (Object t : it.terms) {
                if (t instanceof String) {
                    paths.add((String) t);
                }
            }
        }
        List<Ctx> ctxs = new ArrayList<>();
        Map<Object, DynamicObject> t = tables.get(entity);
        if (t != null) {
            sync.refresh(entity, t.values());
            for (DynamicObject root : t.values()) {
                for (Map<String, DynamicObject> bind : expand(root, paths)) {
                    if (matches(root, filters, bind)) {
                        Ctx c = new Ctx(root, bind);
                        c.row = new Object[items.size()];
                        for (int i = 0; i < items.size(); i++) {
                            c.row[i] = evalItem(items.get(i), root, bind);
                        }
                        ctxs.add(c);
                    }
                }
            }
        }
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        boolean aggregate = false;
        for (Item it : items) {
            aggregate |= it.agg != null;
        }
        List<Object[]> rows = new ArrayList<>();
        if (aggregate) {
            rows.add(aggregateRow(items, ctxs));
            return new QueryResult(names, rows);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            final List<String[]> keys = parseOrder(orderBy);
            final List<String> nameList = Arrays.asList(names);
            ctxs.sort((a, b) -> {
                for (String[] k : keys) {
                    int idx = nameList.indexOf(k[0]);
                    Object va = idx >= 0 ? a.row[idx] : first(values(a.root, k[0], a.bind));
                    Object vb = idx >= 0 ? b.row[idx] : first(values(b.root, k[0], b.bind));
                    int c = compareForSort(va, vb);
                    if (c != 0) {
                        return "desc".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        for (int i = Math.max(0, start); i < ctxs.size(); i++) {
            if (limit > 0 && rows.size() >= limit) {
                break;
            }
            rows.add(ctxs.get(i).row);
        }
        return new QueryResult(names, rows);
    }

    private Object[] aggregateRow(List<Item> items, List<Ctx> ctxs) {
        Object[] out = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.agg == null) {
                out[i] = ctxs.isEmpty() ? null : ctxs.get(0).row[i];
                continue;
            }
            Collection<Object> vals = it.distinct ? new LinkedHashSet<>() : new ArrayList<>();
            for (Ctx c : ctxs) {
                if (c.row[i] != null) {
                    vals.add(c.row[i]);
                }
            }
            switch (it.agg) {
                case "count":
                    out[i] = vals.size();
                    break;
                case "max":
                case "min":
                    Object best = null;
                    for (Object v : vals) {
                        int c = best == null ? 1 : compareValues(v, best);
                        if (best == null || ("max".equals(it.agg) ? c > 0 : c < 0)) {
                            best = v;
                        }
                    }
                    out[i] = best;
                    break;
                default:
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Object v : vals) {
                        sum = sum.add(DynamicObject.toDecimal(v));
                    }
                    out[i] = vals.isEmpty() ? null : "sum".equals(it.agg) ? sum
                            : sum.divide(BigDecimal.valueOf(vals.size()), 10, BigDecimal.ROUND_HALF_UP);
            }
        }
        return out;
    }

    private Object evalItem(Item it, DynamicObject root, Map<String, DynamicObject> bind) {
        if (it.terms.size() == 1) {
            Object t = it.terms.get(0);
            return t instanceof Literal ? ((Literal) t).value : first(values(root, (String) t, bind));
        }
        StringBuilder sb = new StringBuilder();
        for (Object t : it.terms) {
            Object v = t instanceof Literal ? ((Literal) t).value : first(values(root, (String) t, bind));
            if (v != null) {
                sb.append(DynamicObject.toStr(v));
            }
        }
        return sb.toString();
    }

    private static List<Item> parseSelect(String fields) {
        List<Item> items = new ArrayList<>();
        for (String raw : splitTop(fields == null ? "id" : fields, ',')) {
            String s = raw.trim();
            if (s.isEmpty()) {
                continue;
            }
            Item it = new Item();
            Matcher m = AS.matcher(s);
            String expr = s;
            if (m.matches()) {
                expr = m.group(1).trim();
                it.name = m.group(2);
            } else if ((m = SPACE_ALIAS.matcher(s)).matches()) {
                expr = m.group(1).trim();
                it.name = m.group(2);
            }
            Matcher a = AGG.matcher(expr);
            if (a.matches()) {
                it.agg = a.group(1).toLowerCase(Locale.ROOT);
                it.distinct = a.group(2) != null;
                expr = a.group(3);
                if ("1".equals(expr) || "*".equals(expr)) {
                    expr = "'1'";
                }
            }
            it.terms = new ArrayList<>();
            for (String term : splitTop(expr, '|')) {
                term = term.trim();
                if (term.isEmpty()) {
                    continue;
                }
                if (term.startsWith("'") && term.endsWith("'") && term.length() >= 2) {
                    it.terms.add(new Literal(term.substring(1, term.length() - 1).replace("''", "'")));
                } else if (term.matches("-?\\d+")) {
                    it.terms.add(new Literal(Long.valueOf(term)));
                } else if (term.matches("-?\\d*\\.\\d+")) {
                    it.terms.add(new Literal(new BigDecimal(term)));
                } else {
                    it.terms.add(term);
                }
            }
            if (it.name == null) {
                it.name = s;
            }
            items.add(it);
        }
        return items;
    }

    /** Splits at the separator outside quotes and brackets ('|' splits at "||"). */
    private static List<String> splitTop(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == sep) {
                if (sep == '|') {
                    if (i + 1 < s.length() && s.charAt(i + 1) == '|') {
                        out.add(s.substring(start, i));
                        i++;
                        start = i + 1;
                    }
                } else {
                    out.add(s.substring(start, i));
                    start = i + 1;
                }
            }
        }
        out.add(s.substring(start));
        return out;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w.length == 0 || w[0].isEmpty()) {
                continue;
            }
            keys.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return keys;
    }

    // ================================================================== entry expansion
    /** One binding (collection path -> row, null for an empty collection) per combination of selected entry rows. */
    private List<Map<String, DynamicObject>> expand(DynamicObject root, List<String> paths) {
        LinkedHashSet<String> prefixes = new LinkedHashSet<>();
        for (String p : paths) {
            collectPrefixes(root, segments(p), prefixes);
        }
        List<Map<String, DynamicObject>> binds = new ArrayList<>();
        binds.add(new HashMap<>());
        if (prefixes.isEmpty()) {
            return binds;
        }
        List<String> ordered = new ArrayList<>(prefixes);
        ordered.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        for (String prefix : ordered) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : binds) {
                DynamicObjectCollection c = collectionAt(root, prefix, b);
                if (c == null || c.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(prefix, null);
                    next.add(nb);
                } else {
                    for (DynamicObject row : c) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(prefix, row);
                        next.add(nb);
                    }
                }
            }
            binds = next;
        }
        return binds;
    }

    private void collectPrefixes(DynamicObject root, String[] segs, Set<String> prefixes) {
        DynamicObject cur = root;
        String prefix = "";
        for (int i = 0; i < segs.length && cur != null; i++) {
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            Object v = read(cur, segs[i]);
            if (v == null && cur.getDynamicObjectType().getProperty(segs[i]) instanceof DynamicCollectionProperty) {
                v = new DynamicObjectCollection();
            }
            if (v instanceof DynamicObjectCollection) {
                prefixes.add(prefix);
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                cur = c.isEmpty() ? null : c.get(0);
            } else if (v instanceof DynamicObject) {
                cur = fresh((DynamicObject) v);
            } else if (v != null && i + 1 < segs.length && !"id".equals(segs[i + 1])) {
                cur = storedRef(refEntity(cur, segs[i]), v);
            } else {
                cur = null;
            }
        }
    }

    private DynamicObjectCollection collectionAt(DynamicObject root, String prefix, Map<String, DynamicObject> bind) {
        String[] segs = prefix.split("\\.");
        DynamicObject cur = root;
        String p = "";
        for (int i = 0; i < segs.length; i++) {
            p = p.isEmpty() ? segs[i] : p + "." + segs[i];
            if (i == segs.length - 1) {
                Object v = read(cur, segs[i]);
                return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
            }
            if (bind.containsKey(p)) {
                cur = bind.get(p);
            } else {
                Object v = read(cur, segs[i]);
                if (v instanceof DynamicObject) {
                    cur = fresh((DynamicObject) v);
                } else if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection c = (DynamicObjectCollection) v;
                    cur = c.isEmpty() ? null : c.get(0);
                } else {
                    cur = v == null ? null : storedRef(refEntity(cur, segs[i]), v);
                }
            }
            if (cur == null) {
                return null;
            }
        }
        return null;
    }

    // ================================================================== path values
    /** The values at the path: several when it crosses an entry that the binding does not fix. */
    public synchronized List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> bind) {
        List<Object> out = new ArrayList<>();
        if (NUMBER.matcher(path).matches()) {
            out.add(Long.valueOf(path));
            return out;
        }
        walk(root, segments(path), 0, "", bind, out);
        return out;
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    private final Map<String, String[]> segmentCache = new HashMap<>();

    private String[] segments(String path) {
        return segmentCache.computeIfAbsent(path, p -> p.split("\\."));
    }

    private void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bind, List<Object> out) {
        String seg = segs[i];
        String p = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        if (bind != null && bind.containsKey(p)) {
            DynamicObject row = bind.get(p);
            if (row == null) {
                out.add(null);
            } else if (last) {
                out.add(rowValue(row));
            } else {
                walk(row, segs, i + 1, p, bind, out);
            }
            return;
        }
        Object v = read(cur, seg);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            if (c.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : c) {
                if (last) {
                    out.add(rowValue(row));
                } else {
                    walk(row, segs, i + 1, p, bind, out);
                }
            }
            return;
        }
        if (last) {
            out.add(finalValue(v, cur, seg));
            return;
        }
        if (v == null) {
            out.add(idName(segs[segs.length - 1]) ? (Object) 0L : null);
            return;
        }
        DynamicObject next;
        if (v instanceof DynamicObject) {
            next = fresh((DynamicObject) v);
        } else {
            if (i + 2 == segs.length && "id".equals(segs[i + 1])) {
                out.add(v);
                return;
            }
            next = storedRef(refEntity(cur, seg), v);
            if (next == null) {
                out.add(null);
                return;
            }
        }
        walk(next, segs, i + 1, p, bind, out);
    }

    private static boolean idName(String seg) {
        return "id".equals(seg) || seg.endsWith("_id");
    }

    private Object finalValue(Object v, DynamicObject owner, String seg) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getValues().get("id");
            return pk == null ? 0L : pk;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            DynamicProperty p = owner.getDynamicObjectType().getProperty(seg);
            if (idName(seg) || p instanceof DynamicComplexProperty) {
                return 0L;
            }
            // empty number and boolean columns read as 0 / false, as the platform's columns default to them
            Class<?> t = p == null ? null : p.getPropertyType();
            if (t == Long.class) {
                return 0L;
            } else if (t == Integer.class) {
                return 0;
            } else if (t == BigDecimal.class) {
                return BigDecimal.ZERO;
            } else if (t == Boolean.class) {
                return Boolean.FALSE;
            }
        }
        return v;
    }

    private Object rowValue(DynamicObject row) {
        if (row.getValues().containsKey("fbasedataid") || row.getValues().containsKey("fbasedataid_id")
                || row.getDynamicObjectType().getProperty("fbasedataid") != null) {
            return finalValue(read(row, "fbasedataid"), row, "fbasedataid");
        }
        Object pk = row.getValues().get("id");
        return pk == null ? 0L : pk;
    }

    private static String refEntity(DynamicObject owner, String seg) {
        DynamicProperty p = owner.getDynamicObjectType().getProperty(seg);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getDynamicComplexPropertyType() != null) {
            return ((DynamicComplexProperty) p).getDynamicComplexPropertyType().getName();
        }
        return null;
    }

    /** One property of a stored object without changing it: value, declared default, x_id, or a name in other case. */
    private static Object read(DynamicObject o, String seg) {
        Map<String, Object> vals = o.getValues();
        if (vals.containsKey(seg)) {
            return vals.get(seg);
        }
        DynamicObjectType type = o.getDynamicObjectType();
        DynamicProperty p = type.getProperty(seg);
        if (p != null) {
            return p instanceof DynamicCollectionProperty ? null : p.getDefaultValue();
        }
        if (seg.endsWith("_id") && seg.length() > 3) {
            String base = seg.substring(0, seg.length() - 3);
            if (vals.containsKey(base) || type.getProperty(base) != null) {
                Object v = read(o, base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getValues().get("id") : v;
            }
        }
        if (vals.containsKey(seg + "_id")) {
            return vals.get(seg + "_id");
        }
        for (Map.Entry<String, Object> e : vals.entrySet()) {
            if (e.getKey().equalsIgnoreCase(seg)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    // ================================================================== filters
    private boolean matches(DynamicObject root, QFilter[] filters, Map<String, DynamicObject> bind) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !eval(root, f, bind)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean eval(DynamicObject root, QFilter f, Map<String, DynamicObject> bind) {
        boolean r = evalLeaf(root, f, bind);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("or".equalsIgnoreCase(n.getOp())) {
                r = r || eval(root, n.getFilter(), bind);
            } else {
                r = r && eval(root, n.getFilter(), bind);
            }
        }
        return r;
    }

    private boolean evalLeaf(DynamicObject root, QFilter f, Map<String, DynamicObject> bind) {
        String cp = f.getCP() == null ? QCP.equals : f.getCP().trim().toLowerCase(Locale.ROOT);
        Object target = f.getValue();
        if (f.isExpressValue() && target instanceof String) {
            target = first(values(root, (String) target, bind));
        }
        if (target instanceof QEmptyValue) {
            target = null;
        }
        List<Object> vals = values(root, f.getProperty(), bind);
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (test(v, cp, target)) {
                return true;
            }
        }
        return false;
    }

    /** One value against one operator (SQL-like: a null value satisfies only "is null"). */
    private boolean test(Object v, String cp, Object target) {
        v = plain(v);
        switch (cp) {
            case "is null":
                return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            case "is not null":
                return !(v == null || (v instanceof String && ((String) v).trim().isEmpty()));
            case "in":
            case "not in":
                return v != null && "in".equals(cp) == inSet(target).contains(norm(v));
            default:
        }
        if (v == null) {
            return false;
        }
        switch (cp) {
            case "=":
            case "==":
                if (target instanceof Collection || target instanceof Object[]) {
                    return test(v, "in", target);
                }
                return equalValues(v, target);
            case "!=":
            case "<>":
                return target != null && !equalValues(v, target);
            case ">":
                return target != null && compareValues(v, target) > 0;
            case ">=":
                return target != null && compareValues(v, target) >= 0;
            case "<":
                return target != null && compareValues(v, target) < 0;
            case "<=":
                return target != null && compareValues(v, target) <= 0;
            case "like":
                return target != null && like(DynamicObject.toStr(v), DynamicObject.toStr(target));
            case "not like":
                return target != null && !like(DynamicObject.toStr(v), DynamicObject.toStr(target));
            case "ftlike":
                if (target == null) {
                    return false;
                }
                String pattern = DynamicObject.toStr(target);
                return pattern.contains("%") ? like(DynamicObject.toStr(v), pattern)
                        : DynamicObject.toStr(v).toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
            default:
                throw new IllegalArgumentException("unknown compare operator in QFilter: " + cp);
        }
    }

    /** The normalized values of the "in" lists of the running operation (filters are evaluated once per row). */
    private final IdentityHashMap<Object, Set<Object>> inSets = new IdentityHashMap<>();

    private Set<Object> inSet(Object target) {
        if (target == null) {
            return Collections.emptySet();
        }
        Set<Object> set = inSets.get(target);
        if (set == null) {
            set = new HashSet<>();
            for (Object t : asList(target)) {
                set.add(norm(t));
            }
            inSets.put(target, set);
        }
        return set;
    }

    /** A value as compared by "in": numbers (and numeric text) by value, the rest as text. */
    private static Object norm(Object v) {
        v = plain(v);
        if (v == null || v instanceof Boolean) {
            return v;
        }
        BigDecimal n = number(v);
        return n != null ? (Object) n.stripTrailingZeros() : String.valueOf(v);
    }

    private static List<Object> asList(Object target) {
        if (target instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) target);
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        if (target != null && target.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(target); i++) {
                l.add(java.lang.reflect.Array.get(target, i));
            }
            return l;
        }
        return target == null ? Collections.emptyList() : Collections.singletonList(target);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getValues().get("id");
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    public static boolean equalValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return false;
        }
        try {
            return compareValues(a, b) == 0;
        } catch (RuntimeException e) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
    }

    /** Orders two non-null values: numbers (also numeric text) by value, dates by time, booleans as 0/1, else text. */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBool(a), DynamicObject.toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = number(a);
            BigDecimal db = number(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = String.valueOf(v).trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static int compareForSort(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compareValues(a, b);
    }
}
