/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") server that kd.bos.olap.dataSources talks to: in process and in
   memory, one CubeStore per cube (catalog) name, no socket. It runs the commands of the client:
   - save: cells written per row (null deletes, increment adds), cube and dimensions created on first write;
   - select / distinct select: the stored cells matching the filters, in the requested dimension order, dynamic-calc
     members computed from their aggregation factors (coefficient +1 / -1 per child, recursively);
   - compute: for every cell of the range, each Fel expression is evaluated and written to its left member;
   - metadata: cubes, dimensions, members (storage type, factors), measures;
   - functions: see kd.bos.olap.dataSources.FunctionCommandInfo;
   - persistent sandboxes (PersistentSandboxBuilder) and temporary sandboxes (OlapConnection.createSandbox());
   - cell-level audit of saves and computations to Elasticsearch when the command asks for it (OlapAudit).
   Values are kept as BigDecimal (numbers) or String; a computed number of 10^19 or more is "out of range". */
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;

/**
 * Keeps all state in one shared instance. cubes holds a CubeStore per lowercased catalog name, and
 * the counter and commands map keep the JSON text of every save and compute for
 * queryTransactionCommandInfo. save and compute each open a transaction through begin, write their
 * cells through CubeStore.write and pass the changes it returns to OlapAudit.send, once per
 * measure or per expression. select and compute read a snapshot from CubeStore.effective while
 * holding the cube's monitor. Filter members are expanded to stored leaves with signed
 * coefficients so that dynamic-calc members are summed on the fly.
 */
public final class OlapServer {

    private static final OlapServer INSTANCE = new OlapServer();
    private static final BigDecimal OUT_OF_RANGE = BigDecimal.TEN.pow(19);
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, CubeStore> cubes = new ConcurrentHashMap<>();
    private final AtomicLong transactionIds = new AtomicLong();
    private final Map<Long, String> commands = new ConcurrentHashMap<>();

    private OlapServer() {
    }

    public static OlapServer getInstance() {
        return INSTANCE;
    }

    public int getCubeCount() {
        return cubes.size();
    }

    /** The cube of a name (without case); created when asked to. */
    public CubeStore getCube(String name, boolean create) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String k = CubeStore.lower(name);
        return create ? cubes.computeIfAbsent(k, x -> new CubeStore(name)) : cubes.get(k);
    }

    /** The session's cube; an error when the connection names none. */
    public CubeStore checkCube(OlapSession session, boolean create) {
        if (session.getCubeName() == null || session.getCubeName().isEmpty()) {
            throw new OlapServerRuntimeException("The connection names no cube (Initial Catalog)");
        }
        return getCube(session.getCubeName(), create);
    }

    private CubeStore.Transaction begin(Map<String, String> ext, String command) {
        long traceId = 0L;
        if (ext != null && ext.get("traceId") != null) {
            try {
                traceId = Long.parseLong(ext.get("traceId"));
            } catch (NumberFormatException ignore) {
                traceId = 0L;
            }
        }
        long id = transactionIds.incrementAndGet();
        commands.put(id, command);
        return new CubeStore.Transaction(id, traceId, new Date(), command);
    }

    // ------------------------------------------------------------------ save

    public void save(OlapSession session, SaveCommandInfo info, List<Object[]> rows) {
        CubeStore cube = checkCube(session, true);
        List<String> dims = info.getDimensions();
        String[] measures = info.getMeasures().length == 0 ? new String[]{CubeStore.DEFAULT_MEASURE} : info.getMeasures();
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("command", "save");
        text.put("cube", cube.getName());
        text.put("dimensions", dims);
        List<String> fixed = new ArrayList<>();
        for (FixedDimension f : info.getFixedDimensions()) {
            fixed.add(f.getName() + "@" + f.getMember());
        }
        text.put("fixedDimensions", fixed);
        text.put("measures", Arrays.asList(measures));
        text.put("increment", info.isIncrement());
        text.put("rows", rows.size());
        CubeStore.Transaction tx = begin(info.getExtProperties(), JSON.toJSONString(text));
        for (int mi = 0; mi < measures.length; mi++) {
            List<Object[]> cells = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                if (row.length < measures.length + dims.size()) {
                    throw new OlapServerRuntimeException("A row has " + row.length + " values, the command needs "
                            + (measures.length + dims.size()));
                }
                Map<String, String> members = new LinkedHashMap<>();
                for (int d = 0; d < dims.size(); d++) {
                    Object m = row[measures.length + d];
                    members.put(dims.get(d), m == null ? null : m.toString());
                }
                for (FixedDimension f : info.getFixedDimensions()) {
                    members.put(f.getName(), f.getMember());
                }
                cells.add(new Object[]{members, row[mi]});
            }
            List<Object[]> changes = cube.write(measures[mi], cells, info.isIncrement(), session, tx);
            OlapAudit.send(info.getExtProperties(), cube.getName(), measures[mi], tx.traceId, changes);
        }
    }

    // ------------------------------------------------------------------ select

    public OlapDataReader select(OlapSession session, SelectCommandInfo info, StringMetadataBuilder builder) {
        CubeStore cube = checkCube(session, false);
        List<String> measures = info.getMeasures().isEmpty()
                ? Arrays.asList(CubeStore.DEFAULT_MEASURE) : info.getMeasures();
        boolean distinct = info instanceof DistinctSelectCommandInfo;
        List<String> selectDims = new ArrayList<>(info.getDimensions());
        if (selectDims.isEmpty() && cube != null) {
            selectDims.addAll(cube.getDimensionNames());
        }
        int valueCount = distinct ? 0 : measures.size();
        int fieldCount = valueCount + selectDims.size();
        List<Object[]> rows = new ArrayList<>();
        if (cube == null) {
            return new OlapDataReader(fieldCount, rows);
        }
        synchronized (cube) {
            // per filtered dimension: stored member -> the requested members it adds into, with coefficient
            Map<String, Map<String, List<Object[]>>> reverse = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> f : info.getFilters().entrySet()) {
                String d = CubeStore.lower(f.getKey());
                Map<String, List<Object[]>> rev = reverse.computeIfAbsent(d, k -> new HashMap<>());
                for (String requested : f.getValue()) {
                    String r = CubeStore.lower(requested);
                    boolean calc = cube.isCalc(d, r);
                    for (Map.Entry<String, BigDecimal> leaf : cube.expand(d, r).entrySet()) {
                        rev.computeIfAbsent(leaf.getKey(), k -> new ArrayList<>())
                                .add(new Object[]{requested, leaf.getValue(), calc});
                    }
                }
            }
            List<String> selLower = new ArrayList<>();
            for (String s : selectDims) {
                selLower.add(CubeStore.lower(s));
            }
            Map<List<String>, Object[]> acc = new LinkedHashMap<>();
            for (int mi = 0; mi < measures.size(); mi++) {
                for (CubeStore.Cell cell : cube.effective(measures.get(mi), session).values()) {
                    accumulate(cube, cell, reverse, selLower, mi, measures.size(), acc);
                }
            }
            for (Map.Entry<List<String>, Object[]> e : acc.entrySet()) {
                Object[] a = e.getValue();
                boolean calc = (Boolean) a[measures.size()];
                if (calc && info.isExcludeDynamicCalcResult()) {
                    continue;
                }
                Object[] values = new Object[measures.size()];
                boolean allEmpty = true;
                boolean allNullOrDefault = true;
                for (int mi = 0; mi < measures.size(); mi++) {
                    values[mi] = a[mi];
                    if (values[mi] != null) {
                        allEmpty = false;
                        if (!(values[mi] instanceof BigDecimal && ((BigDecimal) values[mi]).signum() == 0)
                                && !"".equals(values[mi])) {
                            allNullOrDefault = false;
                        }
                    }
                }
                if ((info.isExcludeNull() && allEmpty) || (info.isExcludeNullOrDefault() && allNullOrDefault)) {
                    continue;
                }
                Object[] row = new Object[fieldCount];
                System.arraycopy(values, 0, row, 0, valueCount);
                for (int i = 0; i < selectDims.size(); i++) {
                    String m = e.getKey().get(i);
                    row[valueCount + i] = m == null ? null : builder.buildMember(selectDims.get(i), m);
                }
                rows.add(row);
            }
        }
        return new OlapDataReader(fieldCount, rows);
    }

    /** Adds one stored cell into every requested row it belongs to. acc value: [value per measure…, calc flag]. */
    private void accumulate(CubeStore cube, CubeStore.Cell cell, Map<String, Map<String, List<Object[]>>> reverse,
                            List<String> selLower, int mi, int measureCount, Map<List<String>, Object[]> acc) {
        List<String> dims = new ArrayList<>(reverse.keySet());
        List<List<Object[]>> choices = new ArrayList<>(dims.size());
        for (String d : dims) {
            String m = cell.members.get(d);
            List<Object[]> l = m == null ? null : reverse.get(d).get(CubeStore.lower(m));
            if (l == null) {
                return;
            }
            choices.add(l);
        }
        int[] idx = new int[dims.size()];
        while (true) {
            Map<String, String> requested = new HashMap<>();
            BigDecimal coef = BigDecimal.ONE;
            boolean calc = false;
            for (int i = 0; i < dims.size(); i++) {
                Object[] c = choices.get(i).get(idx[i]);
                requested.put(dims.get(i), (String) c[0]);
                coef = coef.multiply((BigDecimal) c[1]);
                calc |= (Boolean) c[2];
            }
            List<String> outKey = new ArrayList<>(selLower.size());
            for (String sd : selLower) {
                outKey.add(requested.containsKey(sd) ? requested.get(sd) : cell.members.get(sd));
            }
            Object[] a = acc.computeIfAbsent(outKey, k -> {
                Object[] n = new Object[measureCount + 1];
                n[measureCount] = Boolean.FALSE;
                return n;
            });
            a[measureCount] = (Boolean) a[measureCount] || calc;
            Object v = cell.value;
            if (v instanceof BigDecimal) {
                BigDecimal part = ((BigDecimal) v).multiply(coef);
                a[mi] = a[mi] instanceof BigDecimal ? ((BigDecimal) a[mi]).add(part) : part;
            } else if (v != null && !calc && coef.compareTo(BigDecimal.ONE) == 0) {
                a[mi] = v;
            }
            int i = dims.size() - 1;
            while (i >= 0 && ++idx[i] >= choices.get(i).size()) {
                idx[i] = 0;
                i--;
            }
            if (i < 0) {
                break;
            }
        }
    }

    // ------------------------------------------------------------------ compute

    public void compute(OlapSession session, ComputingCommandInfo info) {
        CubeStore cube = checkCube(session, true);
        String measure = info.getMainMeaName() == null ? CubeStore.DEFAULT_MEASURE : info.getMainMeaName();
        String mainDim = CubeStore.lower(info.getMainDimName());
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("command", "compute");
        text.put("cube", cube.getName());
        text.put("mainDimension", info.getMainDimName());
        text.put("measure", measure);
        Map<String, List<String>> filterText = new LinkedHashMap<>();
        for (DimensionFilterItem f : info.getFilter()) {
            filterText.put(f.getDimensionName(), f.getMembers());
        }
        text.put("filter", filterText);
        List<String> exprText = new ArrayList<>();
        for (FelLambdaExpressionItem item : info.getExpressionItems()) {
            exprText.add(item.getExpressLeft() + "=" + item.getExpression());
        }
        text.put("expressions", exprText);
        CubeStore.Transaction tx = begin(info.getExtProperties(), JSON.toJSONString(text));
        synchronized (cube) {
            Map<String, Set<String>> filters = new HashMap<>();
            for (DimensionFilterItem f : info.getFilter()) {
                String d = CubeStore.lower(f.getDimensionName());
                Set<String> set = filters.computeIfAbsent(d, k -> new LinkedHashSet<>());
                for (String m : f.getMembers()) {
                    set.addAll(cube.expand(d, CubeStore.lower(m)).keySet());
                }
            }
            for (FelLambdaExpressionItem item : info.getExpressionItems()) {
                Map<String, String> left = parseReference(item.getExpressLeft(), mainDim);
                FelExpression expr = new FelExpression(item.getExpression());
                Map<String, CubeStore.Cell> snapshot = cube.effective(measure, session);
                Map<String, Map<String, String>> contexts = new LinkedHashMap<>();
                for (CubeStore.Cell cell : snapshot.values()) {
                    if (!inRange(cell, filters)) {
                        continue;
                    }
                    Map<String, String> ctx = new LinkedHashMap<>(cell.members);
                    for (String d : left.keySet()) {
                        ctx.remove(CubeStore.lower(d));
                    }
                    contexts.putIfAbsent(CubeStore.key(ctx), ctx);
                }
                List<Object[]> writes = new ArrayList<>();
                for (Map<String, String> ctxNames : contexts.values()) {
                    Map<String, String> target = new LinkedHashMap<>(ctxNames);
                    target.putAll(left);
                    Map<String, String> ctx = lowerAll(target);
                    Object value = expr.evaluate(ref -> {
                        Map<String, String> at = new HashMap<>(ctx);
                        at.putAll(lowerAll(parseReference(ref, mainDim)));
                        return cube.value(snapshot, at);
                    });
                    value = CubeStore.normalize(value);
                    if (value instanceof BigDecimal && ((BigDecimal) value).abs().compareTo(OUT_OF_RANGE) >= 0) {
                        throw new OlapServerRuntimeException("value " + ((BigDecimal) value).toPlainString() + " out of range");
                    }
                    if (value == null && !snapshot.containsKey(CubeStore.key(target))) {
                        continue;
                    }
                    writes.add(new Object[]{target, value});
                }
                List<Object[]> changes = cube.write(measure, writes, false, session, tx);
                OlapAudit.send(info.getExtProperties(), cube.getName(), measure, tx.traceId, changes);
            }
        }
    }

    private static boolean inRange(CubeStore.Cell cell, Map<String, Set<String>> filters) {
        for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
            String m = cell.members.get(f.getKey());
            if (m == null || !f.getValue().contains(CubeStore.lower(m))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> lowerAll(Map<String, String> m) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            out.put(CubeStore.lower(e.getKey()), CubeStore.lower(e.getValue()));
        }
        return out;
    }

    /** "dim@member[,dim@member…]" (also ";" or "|" between pairs); a bare member belongs to the main dimension. */
    static Map<String, String> parseReference(String ref, String mainDim) {
        Map<String, String> out = new LinkedHashMap<>();
        if (ref == null) {
            return out;
        }
        for (String part : ref.split("[,;|]")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int at = p.indexOf('@');
            if (at < 0) {
                if (mainDim == null) {
                    throw new OlapServerRuntimeException("Reference without dimension: " + ref);
                }
                out.put(mainDim, p);
            } else {
                out.put(p.substring(0, at).trim(), p.substring(at + 1).trim());
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ metadata

    public void metadata(OlapSession session, MetadataCommandInfo info) {
        MetadataTypes type = info.getMetadataType();
        CommandTypes action = info.getAction() == null ? CommandTypes.create : info.getAction();
        if (type == null) {
            throw new OlapServerRuntimeException("A metadata command needs a metadata type");
        }
        switch (type) {
            case Cube: {
                String cubeName = info.getName() != null ? info.getName() : session.getCubeName();
                if (action == CommandTypes.drop) {
                    if (cubeName != null) {
                        cubes.remove(CubeStore.lower(cubeName));
                    }
                } else {
                    CubeStore cube = getCube(cubeName, true);
                    if (cube == null) {
                        throw new OlapServerRuntimeException("A cube command needs a cube name");
                    }
                    for (Map.Entry<String, String> p : info.getProperties().toMap().entrySet()) {
                        cube.setProperty(p.getKey(), p.getValue());
                    }
                }
                return;
            }
            case Dimension: {
                CubeStore cube = ownerCube(session, info.getOwnerUniqueName());
                if (action == CommandTypes.drop) {
                    cube.dropDimension(info.getName());
                } else {
                    cube.addDimension(info.getName());
                    putMembers(session, cube, info.getName(), info.getItems());
                }
                return;
            }
            case Member: {
                String owner = info.getOwnerUniqueName();
                String dim;
                CubeStore cube;
                int dot = owner == null ? -1 : owner.lastIndexOf('.');
                if (dot > 0) {
                    cube = getCube(owner.substring(0, dot), true);
                    dim = owner.substring(dot + 1);
                } else {
                    cube = checkCube(session, true);
                    dim = owner;
                }
                if (dim == null) {
                    throw new OlapServerRuntimeException("A member command needs the owner \"cube.dimension\"");
                }
                for (Map.Entry<String, String> p : info.getProperties().toMap().entrySet()) {
                    cube.setProperty(dim + "." + p.getKey(), p.getValue());
                }
                if (action == CommandTypes.drop) {
                    List<String[]> drop = new ArrayList<>();
                    for (MetadataItem item : info.getItems()) {
                        drop.add(new String[]{dim, item.getName()});
                    }
                    if (info.getName() != null) {
                        drop.add(new String[]{dim, info.getName()});
                    }
                    cube.removeMembers(drop);
                } else {
                    cube.addDimension(dim);
                    putMembers(session, cube, dim, info.getItems());
                }
                return;
            }
            case Measure: {
                CubeStore cube = ownerCube(session, info.getOwnerUniqueName());
                if (action == CommandTypes.drop) {
                    cube.dropMeasure(info.getName());
                } else {
                    cube.addMeasure(info.getName());
                }
                return;
            }
            default:
                throw new OlapServerRuntimeException("Unknown metadata type " + type);
        }
    }

    private CubeStore ownerCube(OlapSession session, String owner) {
        if (owner != null && !owner.isEmpty()) {
            return getCube(owner, true);
        }
        return checkCube(session, true);
    }

    private void putMembers(OlapSession session, CubeStore cube, String dim, List<MetadataItem> items) {
        OlapSession.TempSandbox temp = session.getTempSandbox();
        for (MetadataItem item : items) {
            if (item == null || item.getName() == null) {
                continue;
            }
            boolean isNew = !cube.getMembersMeta(dim).contains(CubeStore.lower(item.getName()));
            if (item instanceof MemberMetadataItem) {
                MemberMetadataItem m = (MemberMetadataItem) item;
                cube.putMember(dim, m.getName(), m.getStorageType(), m.getFactors());
            } else {
                cube.putMember(dim, item.getName(), null, null);
            }
            if (temp != null && isNew) {
                temp.createdMembers.add(new String[]{dim, item.getName()});
            }
        }
    }

    // ------------------------------------------------------------------ sandboxes

    public void createSandbox(OlapSession session, String name, String[] measures) {
        checkCube(session, true).createSandbox(name, measures);
    }

    public void dropSandbox(OlapSession session, String name) {
        CubeStore cube = checkCube(session, false);
        if (cube != null) {
            cube.dropSandbox(name);
        }
    }

    // ------------------------------------------------------------------ functions

    public PropertyBag function(OlapSession session, FunctionCommandInfo info) {
        String name = info.getName() == null ? "" : info.getName();
        PropertyBag in = info.getParameters();
        PropertyBag out = new PropertyBag();
        CubeStore cube = checkCube(session, false);
        switch (name) {
            case "getCubeMeasures": {
                String prefix = in.get("prefixName") == null ? "" : CubeStore.lower(in.get("prefixName"));
                JSONArray arr = new JSONArray();
                if (cube != null) {
                    for (String m : cube.getMeasureNames()) {
                        if (CubeStore.lower(m).startsWith(prefix)) {
                            arr.add(m);
                        }
                    }
                }
                out.set("measures", arr.toJSONString());
                return out;
            }
            case "getDimensions":
                out.set("dimensions", JSON.toJSONString(cube == null ? new ArrayList<String>() : cube.getDimensionNames()));
                return out;
            case "getMembers":
                out.set("members", JSON.toJSONString(cube == null ? new ArrayList<String>()
                        : cube.getMembers(in.get("dimension"), session)));
                return out;
            case "queryTransactionTraceInfo":
                return traceInfo(session, cube, in, out);
            case "queryTransactionCommandInfo": {
                JSONArray ids = JSON.parseArray(in.get("transactionIds") == null ? "[]" : in.get("transactionIds"));
                JSONArray arr = new JSONArray();
                for (int i = 0; i < ids.size(); i++) {
                    arr.add(commands.get(ids.getLong(i)));
                }
                out.set("commands", arr.toJSONString());
                return out;
            }
            default:
                throw new OlapServerRuntimeException("Unknown function " + name);
        }
    }

    private PropertyBag traceInfo(OlapSession session, CubeStore cube, PropertyBag in, PropertyBag out) {
        JSONArray arr = new JSONArray();
        String storage = "Stored";
        if (cube != null && in.get("cellKey") != null) {
            JSONObject key = JSON.parseObject(in.get("cellKey"));
            Map<String, String> members = new LinkedHashMap<>();
            for (String d : key.keySet()) {
                members.put(d, key.getString(d));
                if (cube.isCalcMember(d, key.getString(d))) {
                    storage = "DynamicCalc";
                }
            }
            String measure = in.get("measureName") == null ? CubeStore.DEFAULT_MEASURE : in.get("measureName");
            Date deadline = parseTime(in.get("deadlineTime"));
            int limit = in.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(in.get("limit"));
            SimpleDateFormat fmt = new SimpleDateFormat(TIME_FORMAT);
            for (CubeStore.History h : cube.history(measure, members, session)) {
                if (arr.size() >= limit) {
                    break;
                }
                if (deadline != null && h.time.after(deadline)) {
                    continue;
                }
                JSONObject o = new JSONObject(true);
                o.put("transactionId", h.transactionId);
                o.put("traceId", h.traceId);
                o.put("time", fmt.format(h.time));
                o.put("value", h.value);
                arr.add(o);
            }
        }
        out.set("history", arr.toJSONString());
        out.set("currentStorage", storage);
        return out;
    }

    private static Date parseTime(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        for (String f : new String[]{TIME_FORMAT, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s.trim());
            } catch (ParseException ignore) {
                // try the next format
            }
        }
        try {
            return new Date(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
