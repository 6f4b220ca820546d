/* Stand-in for an Elasticsearch 6.x server, for the HTTP calls the project sends to it (audit log of OLAP data:
   kd.epm.eb.common.elasticsearch.ElasticSearchService, OlapDataLogEsUtils, OlapDataAuditLogSearchOP, and the
   stand-in OLAP server kd.bos.olap.server.OlapAudit). An in-process HTTP server on 127.0.0.1 (JDK
   com.sun.net.httpserver) that keeps the indexed documents of each index in memory and answers:
     HEAD /{index}                       200 when the index exists, else 404
     PUT  /{index}                       creates the index (400 resource_already_exists_exception when it exists)
     POST /{index}/_doc                  indexes a document under a generated id (creates the index if needed)
     PUT|POST /{index}/_doc/{id}         indexes (creates or replaces) the document with that id
     GET|POST /{index-expr}/_search      searches; the index expression may be comma separated, with * wildcards
                                         or _all, and honours ignore_unavailable / allow_no_indices
   The search body is what SearchSourceBuilder writes: query (bool must/filter/should/must_not with
   minimum_should_match, term, terms, range with from/to/include_lower/include_upper or gt/gte/lt/lte, match_all),
   sort, from/size and track_total_hits; the answer has the 6.x shape (hits.total is a number, hits.hits[] with
   _index, _type, _id, _score, _source and the sort values). Field values are compared as keyword values (exact
   text; numbers by value); range compares numbers as numbers, ISO-8601 date texts (the UTC form the code writes,
   yyyy-MM-dd'T'HH:mm:ss.SSS'Z') as instants, anything else as text. "refresh" is accepted: documents are
   searchable at once. When started with a user name, requests must carry that user's Basic credentials. */
package standin.elasticsearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * An in-memory imitation of an Elasticsearch 6.x node. The HTTP handler reads each request and
 * checks Basic credentials, then routes it to index creation, document indexing or search. Search
 * filters the stored documents with the query tree, then sorts and pages them. Unlike a real node,
 * it keeps no mappings, relevance scores or document versions.
 */
public class ElasticsearchServer {

    private static final Log log = LogFactory.getLog(ElasticsearchServer.class);

    private static final String DOC_TYPE = "_doc";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    /** index name -> (document id -> source), documents in indexing order */
    private final Map<String, Map<String, ObjectNode>> indexes = new ConcurrentHashMap<>();

    private final String username;

    private final String password;

    private HttpServer server;

    private ExecutorService executor;

    public ElasticsearchServer() {
        this(null, null);
    }

    /**
     * @param username when not empty, requests must send Basic credentials of this user
     * @param password plain password of that user
     */
    public ElasticsearchServer(String username, String password) {
        this.username = username == null || username.isEmpty() ? null : username;
        this.password = password == null ? "" : password;
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, 0 for a free one
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Elasticsearch stand-in already started on port " + getPort());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "es-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        server = http;
        log.info("Elasticsearch stand-in listening on 127.0.0.1:{}", getPort());
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * Starts a server on a free port and sets the system properties epm.es.{service}.ip / port / httpport
     * (and username / password, the password encoded with Encrypters as the code decodes it) so that
     * ElasticSearchService.getServerConfig(service) points at it.
     */
    public static ElasticsearchServer startForService(String service, String username, String password) throws IOException {
        ElasticsearchServer es = new ElasticsearchServer(username, password);
        int port = es.start(0);
        String prefix = "epm.es." + service + ".";
        System.setProperty(prefix + "ip", "127.0.0.1");
        System.setProperty(prefix + "port", String.valueOf(port));
        System.setProperty(prefix + "httpport", String.valueOf(port));
        if (es.username == null) {
            System.clearProperty(prefix + "username");
            System.clearProperty(prefix + "password");
        } else {
            System.setProperty(prefix + "username", es.username);
            System.setProperty(prefix + "password", Encrypters.encode(es.password));
        }
        return es;
    }

    /** Starts a server without credentials for the "audit" service the project reads. */
    public static ElasticsearchServer startForAudit() throws IOException {
        return startForService("audit", null, null);
    }

    /** Names of the existing indexes. */
    public Set<String> indexNames() {
        return new LinkedHashSet<>(indexes.keySet());
    }

    /** Copies of the documents of an index (id -> source as a map), empty when the index does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> documents(String index) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        Map<String, ObjectNode> docs = indexes.get(index);
        if (docs != null) {
            synchronized (docs) {
                for (Map.Entry<String, ObjectNode> e : docs.entrySet()) {
                    copy.put(e.getKey(), MAPPER.convertValue(e.getValue(), Map.class));
                }
            }
        }
        return copy;
    }

    /** Drops all indexes. */
    public void clear() {
        indexes.clear();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class EsException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String type;

        EsException(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            byte[] body = readAll(exchange.getRequestBody());
            if (!authorized(exchange)) {
                throw new EsException(401, "security_exception",
                        "missing authentication token for REST request [" + exchange.getRequestURI() + "]");
            }
            String rawPath = exchange.getRequestURI().getRawPath();
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            List<String> parts = new ArrayList<>();
            for (String p : rawPath.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(URLDecoder.decode(p, "UTF-8"));
                }
            }
            JsonNode json = body.length == 0 ? NODES.objectNode() : MAPPER.readTree(body);
            route(exchange, method, parts, params, json);
        } catch (EsException e) {
            sendError(exchange, e.status, e.type, e.getMessage());
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            sendError(exchange, 400, "parse_exception", "request body is not valid JSON: " + e.getOriginalMessage());
        } catch (RuntimeException e) {
            log.error("Elasticsearch stand-in failed on " + exchange.getRequestURI(), e);
            sendError(exchange, 500, "exception", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, List<String> parts, Map<String, String> params,
            JsonNode body) throws IOException, EsException {
        if (parts.isEmpty()) {
            if ("GET".equals(method) || "HEAD".equals(method)) {
                ObjectNode info = NODES.objectNode();
                info.put("name", "es-standin");
                info.put("cluster_name", "elasticsearch");
                info.putObject("version").put("number", "6.8.23");
                info.put("tagline", "You Know, for Search");
                send(exchange, 200, "HEAD".equals(method) ? null : info);
                return;
            }
            throw badRequest(method, parts);
        }
        String first = parts.get(0);
        if (parts.size() >= 2 && "_search".equals(parts.get(parts.size() - 1)) && parts.size() <= 3
                && ("GET".equals(method) || "POST".equals(method))) {
            send(exchange, 200, search(first, params, body));
            return;
        }
        if ("_search".equals(first) && parts.size() == 1 && ("GET".equals(method) || "POST".equals(method))) {
            send(exchange, 200, search("_all", params, body));
            return;
        }
        if (first.startsWith("_")) {
            throw badRequest(method, parts);
        }
        if (parts.size() == 1) {
            if ("HEAD".equals(method)) {
                send(exchange, indexes.containsKey(first) ? 200 : 404, null);
                return;
            }
            if ("PUT".equals(method)) {
                // The request body, with its settings and mappings, is ignored here, while
                // Elasticsearch applies it to the new index.
                send(exchange, 200, createIndex(first));
                return;
            }
            throw badRequest(method, parts);
        }
        if (parts.size() == 2 && "POST".equals(method)) {
            send(exchange, 201, indexDoc(first, parts.get(1), null, body));
            return;
        }
        if (parts.size() == 3 && ("PUT".equals(method) || "POST".equals(method))) {
            ObjectNode answer = indexDoc(first, parts.get(1), parts.get(2), body);
            send(exchange, "created".equals(answer.path("result").asText()) ? 201 : 200, answer);
            return;
        }
        throw badRequest(method, parts);
    }

    private static EsException badRequest(String method, List<String> parts) {
        return new EsException(400, "illegal_argument_exception",
                "no handler found for uri [/" + String.join("/", parts) + "] and method [" + method + "]");
    }

    private boolean authorized(HttpExchange exchange) {
        if (username == null) {
            return true;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return decoded.equals(username + ":" + password);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> queryParams(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void sendError(HttpExchange exchange, int status, String type, String reason) throws IOException {
        ObjectNode root = NODES.objectNode();
        ObjectNode error = root.putObject("error");
        ObjectNode cause = error.putArray("root_cause").addObject();
        cause.put("type", type);
        cause.put("reason", reason);
        error.put("type", type);
        error.put("reason", reason);
        root.put("status", status);
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
        }
        send(exchange, status, root);
    }

    // ---------------------------------------------------------------- indexing

    private static void checkIndexName(String index) throws EsException {
        if (index.isEmpty() || index.startsWith("_") || index.startsWith("-") || index.startsWith("+")
                || !index.equals(index.toLowerCase()) || index.matches(".*[\\\\/*?\"<>| ,#:].*")) {
            throw new EsException(400, "invalid_index_name_exception",
                    "Invalid index name [" + index + "], must be lowercase and without \\, /, *, ?, \", <, >, |, ' ', ',', #, :");
        }
    }

    private ObjectNode createIndex(String index) throws EsException {
        checkIndexName(index);
        if (indexes.putIfAbsent(index, Collections.synchronizedMap(new LinkedHashMap<>())) != null) {
            throw new EsException(400, "resource_already_exists_exception",
                    "index [" + index + "/" + index + "] already exists");
        }
        ObjectNode answer = NODES.objectNode();
        answer.put("acknowledged", true);
        answer.put("shards_acknowledged", true);
        answer.put("index", index);
        return answer;
    }

    private ObjectNode indexDoc(String index, String type, String id, JsonNode source) throws EsException {
        checkIndexName(index);
        // Any type name not starting with '_' is accepted, and several types may share one index.
        // Elasticsearch 6.x allows one mapping type per index and rejects a second one.
        if (type.startsWith("_") && !DOC_TYPE.equals(type)) {
            throw new EsException(400, "illegal_argument_exception",
                    "no handler found for uri [/" + index + "/" + type + "] (type names other than _doc must not start with '_')");
        }
        if (!(source instanceof ObjectNode)) {
            throw new EsException(400, "mapper_parsing_exception", "failed to parse, document is empty");
        }
        Map<String, ObjectNode> docs = indexes.computeIfAbsent(index, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
        String docId = id == null ? newId() : id;
        boolean created;
        synchronized (docs) {
            created = docs.put(docId, ((ObjectNode) source).deepCopy()) == null;
        }
        ObjectNode answer = NODES.objectNode();
        answer.put("_index", index);
        answer.put("_type", type);
        answer.put("_id", docId);
        // The version stays 1 when a document is replaced, whereas Elasticsearch increments
        // _version on each write to the same id.
        answer.put("_version", 1);
        answer.put("result", created ? "created" : "updated");
        ObjectNode shards = answer.putObject("_shards");
        shards.put("total", 1);
        shards.put("successful", 1);
        shards.put("failed", 0);
        return answer;
    }

    private static String newId() {
        UUID uuid = UUID.randomUUID();
        byte[] bytes = new byte[15];
        long hi = uuid.getMostSignificantBits();
        long lo = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (hi >>> (8 * i));
        }
        for (int i = 0; i < 7; i++) {
            bytes[8 + i] = (byte) (lo >>> (8 * i));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ------------------------------------------------------------------ search

    private List<String> resolveIndexes(String expression, Map<String, String> params) throws EsException {
        boolean ignoreUnavailable = Boolean.parseBoolean(params.getOrDefault("ignore_unavailable", "false"));
        boolean allowNoIndices = Boolean.parseBoolean(params.getOrDefault("allow_no_indices", "true"));
        Set<String> names = new LinkedHashSet<>();
        for (String part : expression.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) {
                continue;
            }
            if ("_all".equals(name) || "*".equals(name)) {
                names.addAll(indexes.keySet());
            } else if (name.contains("*")) {
                Pattern pattern = Pattern.compile(("\\Q" + name + "\\E").replace("*", "\\E.*\\Q"));
                boolean any = false;
                for (String existing : indexes.keySet()) {
                    if (pattern.matcher(existing).matches()) {
                        names.add(existing);
                        any = true;
                    }
                }
                if (!any && !allowNoIndices) {
                    throw new EsException(404, "index_not_found_exception", "no such index [" + name + "]");
                }
            } else if (indexes.containsKey(name)) {
                names.add(name);
            } else if (!ignoreUnavailable) {
                throw new EsException(404, "index_not_found_exception", "no such index [" + name + "]");
            }
        }
        if (names.isEmpty() && !allowNoIndices) {
            throw new EsException(404, "index_not_found_exception", "no such index [" + expression + "]");
        }
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        return sorted;
    }

    private static final class Hit {
        private final String index;
        private final String id;
        private final ObjectNode source;
        private final List<Object> sortValues = new ArrayList<>();

        Hit(String index, String id, ObjectNode source) {
            this.index = index;
            this.id = id;
            this.source = source;
        }
    }

    private static final class SortField {
        private final String field;
        private final boolean desc;
        private final boolean missingFirst;

        SortField(String field, boolean desc, boolean missingFirst) {
            this.field = field;
            this.desc = desc;
            this.missingFirst = missingFirst;
        }
    }

    private ObjectNode search(String expression, Map<String, String> params, JsonNode body) throws EsException {
        List<String> targets = resolveIndexes(expression, params);
        JsonNode query = body.get("query");
        List<Hit> hits = new ArrayList<>();
        for (String index : targets) {
            Map<String, ObjectNode> docs = indexes.get(index);
            if (docs == null) {
                continue;
            }
            synchronized (docs) {
                for (Map.Entry<String, ObjectNode> e : docs.entrySet()) {
                    if (query == null || query.isNull() || matches(query, e.getValue())) {
                        hits.add(new Hit(index, e.getKey(), e.getValue().deepCopy()));
                    }
                }
            }
        }
        List<SortField> sorts = parseSort(body.get("sort"), params.get("sort"));
        if (!sorts.isEmpty()) {
            for (Hit hit : hits) {
                for (SortField sort : sorts) {
                    hit.sortValues.add(sortValue(hit, sort));
                }
            }
            hits.sort(sortComparator(sorts));
        }
        int from = intParam(body, params, "from", 0);
        int size = intParam(body, params, "size", 10);
        if (from < 0 || size < 0) {
            throw new EsException(400, "illegal_argument_exception", "[from] and [size] must not be negative");
        }
        boolean trackTotal = true;
        JsonNode track = body.get("track_total_hits");
        if (track != null && track.isBoolean()) {
            trackTotal = track.asBoolean();
        } else if (params.containsKey("track_total_hits")) {
            trackTotal = !"false".equals(params.get("track_total_hits"));
        }

        ObjectNode answer = NODES.objectNode();
        // A fixed took of 1, where Elasticsearch reports the elapsed milliseconds.
        answer.put("took", 1);
        answer.put("timed_out", false);
        ObjectNode shards = answer.putObject("_shards");
        // Counts one shard per index, whereas an index created with 6.x default settings has five
        // primary shards.
        shards.put("total", targets.size());
        shards.put("successful", targets.size());
        shards.put("skipped", 0);
        shards.put("failed", 0);
        ObjectNode hitsNode = answer.putObject("hits");
        hitsNode.put("total", trackTotal ? hits.size() : -1);
        boolean scored = sorts.isEmpty();
        // Every hit gets score 1.0 here. Elasticsearch computes relevance scores for scoring
        // queries, such as a term under must, so results ordered by score can differ.
        if (scored && !hits.isEmpty()) {
            hitsNode.put("max_score", 1.0);
        } else {
            hitsNode.putNull("max_score");
        }
        ArrayNode list = hitsNode.putArray("hits");
        // No limit on from plus size here. Elasticsearch rejects a result window beyond
        // index.max_result_window, 10000 by default.
        for (int i = from; i < hits.size() && i < (long) from + size; i++) {
            Hit hit = hits.get(i);
            ObjectNode h = list.addObject();
            h.put("_index", hit.index);
            // Hits report type _doc even when the document was indexed under another type name,
            // whereas Elasticsearch returns the type it was indexed with.
            h.put("_type", DOC_TYPE);
            h.put("_id", hit.id);
            if (scored) {
                h.put("_score", 1.0);
            } else {
                h.putNull("_score");
            }
            h.set("_source", hit.source);
            if (!sorts.isEmpty()) {
                ArrayNode sv = h.putArray("sort");
                for (Object v : hit.sortValues) {
                    sv.add(MAPPER.valueToTree(v));
                }
            }
        }
        return answer;
    }

    private static int intParam(JsonNode body, Map<String, String> params, String name, int defaultValue) throws EsException {
        JsonNode node = body.get(name);
        if (node != null && !node.isNull()) {
            return node.asInt(defaultValue);
        }
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new EsException(400, "illegal_argument_exception", "Failed to parse int parameter [" + name + "] with value [" + value + "]");
        }
    }

    private static List<SortField> parseSort(JsonNode sortNode, String sortParam) throws EsException {
        List<SortField> sorts = new ArrayList<>();
        if (sortNode == null || sortNode.isNull()) {
            if (sortParam != null && !sortParam.isEmpty()) {
                for (String item : sortParam.split(",")) {
                    String[] fo = item.split(":");
                    sorts.add(new SortField(fo[0], fo.length > 1 && "desc".equalsIgnoreCase(fo[1]), false));
                }
            }
            return sorts;
        }
        List<JsonNode> items = new ArrayList<>();
        if (sortNode.isArray()) {
            sortNode.forEach(items::add);
        } else {
            items.add(sortNode);
        }
        for (JsonNode item : items) {
            if (item.isTextual()) {
                String field = item.asText();
                sorts.add(new SortField(field, "_score".equals(field), false));
                continue;
            }
            Iterator<Map.Entry<String, JsonNode>> it = item.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                String field = e.getKey();
                JsonNode spec = e.getValue();
                String order;
                String missing = "_last";
                if (spec.isTextual()) {
                    order = spec.asText();
                } else {
                    order = spec.path("order").asText("_score".equals(field) ? "desc" : "asc");
                    missing = spec.path("missing").asText("_last");
                }
                if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order)) {
                    throw new EsException(400, "parsing_exception", "Unknown SortOrder [" + order + "]");
                }
                sorts.add(new SortField(field, "desc".equalsIgnoreCase(order), "_first".equals(missing)));
            }
        }
        return sorts;
    }

    /**
     * The sort value ES reports: dates as epoch milliseconds, numbers as numbers, text as text, null when missing;
     * of several values the least for ascending order, the greatest for descending.
     */
    private static Object sortValue(Hit hit, SortField sort) {
        String field = sort.field;
        if ("_score".equals(field)) {
            return 1.0;
        }
        if ("_doc".equals(field)) {
            // Every hit gets 0 for _doc, so the stable list sort keeps indexing order within each
            // index. Elasticsearch reports the internal Lucene document number instead.
            return 0;
        }
        if ("_id".equals(field)) {
            return hit.id;
        }
        Object best = null;
        for (JsonNode v : values(hit.source, field)) {
            Object c = comparable(v);
            if (c instanceof Instant) {
                c = ((Instant) c).toEpochMilli();
            }
            if (c != null && (best == null || (sort.desc ? compareValues(c, best) > 0 : compareValues(c, best) < 0))) {
                best = c;
            }
        }
        return best;
    }

    private static Comparator<Hit> sortComparator(List<SortField> sorts) {
        return (a, b) -> {
            for (int i = 0; i < sorts.size(); i++) {
                SortField sort = sorts.get(i);
                Object va = a.sortValues.get(i);
                Object vb = b.sortValues.get(i);
                int c;
                if (va == null || vb == null) {
                    if (va == vb) {
                        continue;
                    }
                    c = (va == null) == sort.missingFirst ? -1 : 1;
                    return c;
                }
                c = compareValues(va, vb);
                if (c != 0) {
                    return sort.desc ? -c : c;
                }
            }
            return 0;
        };
    }

    // ----------------------------------------------------------------- queries

    private boolean matches(JsonNode query, ObjectNode doc) throws EsException {
        if (!query.isObject() || query.size() != 1) {
            throw new EsException(400, "parsing_exception", "[query] must hold exactly one query: " + query);
        }
        Map.Entry<String, JsonNode> entry = query.fields().next();
        String type = entry.getKey();
        JsonNode spec = entry.getValue();
        switch (type) {
            case "match_all":
                return true;
            case "match_none":
                return false;
            case "bool":
                return matchBool(spec, doc);
            case "term":
                return matchTerm(spec, doc);
            case "terms":
                return matchTerms(spec, doc);
            case "range":
                return matchRange(spec, doc);
            case "constant_score":
                return matches(spec.path("filter"), doc);
            // Query types outside this set are rejected here, such as match, query_string, exists
            // or wildcard, though Elasticsearch supports them.
            default:
                throw new EsException(400, "parsing_exception", "no [query] registered for [" + type + "]");
        }
    }

    private static List<JsonNode> clauses(JsonNode spec, String name) {
        JsonNode node = spec.get(name);
        List<JsonNode> list = new ArrayList<>();
        if (node == null || node.isNull()) {
            return list;
        }
        if (node.isArray()) {
            node.forEach(list::add);
        } else {
            list.add(node);
        }
        return list;
    }

    private boolean matchBool(JsonNode spec, ObjectNode doc) throws EsException {
        List<JsonNode> must = clauses(spec, "must");
        List<JsonNode> filter = clauses(spec, "filter");
        List<JsonNode> should = clauses(spec, "should");
        List<JsonNode> mustNot = clauses(spec, "must_not");
        for (JsonNode q : must) {
            if (!matches(q, doc)) {
                return false;
            }
        }
        for (JsonNode q : filter) {
            if (!matches(q, doc)) {
                return false;
            }
        }
        for (JsonNode q : mustNot) {
            if (matches(q, doc)) {
                return false;
            }
        }
        if (should.isEmpty()) {
            return true;
        }
        int required = must.isEmpty() && filter.isEmpty() ? 1 : 0;
        JsonNode msm = spec.get("minimum_should_match");
        if (msm != null && !msm.isNull()) {
            required = minimumShouldMatch(msm.asText(), should.size());
        }
        int matched = 0;
        for (JsonNode q : should) {
            if (matches(q, doc)) {
                matched++;
            }
        }
        return matched >= required;
    }

    private static int minimumShouldMatch(String text, int clauses) throws EsException {
        try {
            String t = text.trim();
            int n;
            if (t.endsWith("%")) {
                int pct = Integer.parseInt(t.substring(0, t.length() - 1));
                n = (int) Math.floor(clauses * Math.abs(pct) / 100.0);
                n = pct < 0 ? clauses - n : n;
            } else {
                n = Integer.parseInt(t);
                n = n < 0 ? clauses + n : n;
            }
            return Math.max(0, Math.min(n, clauses));
        } catch (NumberFormatException e) {
            throw new EsException(400, "parsing_exception", "unsupported minimum_should_match [" + text + "]");
        }
    }

    /** {"term": {"field": {"value": v, "boost": 1.0}}} or {"term": {"field": v}} */
    private static boolean matchTerm(JsonNode spec, ObjectNode doc) throws EsException {
        Map.Entry<String, JsonNode> e = singleField(spec, "term");
        JsonNode value = e.getValue().isObject() ? e.getValue().get("value") : e.getValue();
        if (value == null) {
            throw new EsException(400, "parsing_exception", "[term] query on [" + e.getKey() + "] has no value");
        }
        for (JsonNode v : values(doc, e.getKey())) {
            if (sameTerm(v, value)) {
                return true;
            }
        }
        return false;
    }

    /** {"terms": {"field": [v1, v2], "boost": 1.0}} */
    private static boolean matchTerms(JsonNode spec, ObjectNode doc) throws EsException {
        String field = null;
        JsonNode wanted = null;
        Iterator<Map.Entry<String, JsonNode>> it = spec.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if ("boost".equals(e.getKey()) || "_name".equals(e.getKey())) {
                continue;
            }
            field = e.getKey();
            wanted = e.getValue();
        }
        if (field == null || !wanted.isArray()) {
            throw new EsException(400, "parsing_exception", "[terms] query needs a field with an array of values");
        }
        for (JsonNode v : values(doc, field)) {
            for (JsonNode w : wanted) {
                if (sameTerm(v, w)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {"range": {"field": {"from": a, "to": b, "include_lower": true, "include_upper": true}}} or gt/gte/lt/lte */
    private static boolean matchRange(JsonNode spec, ObjectNode doc) throws EsException {
        Map.Entry<String, JsonNode> e = singleField(spec, "range");
        JsonNode r = e.getValue();
        JsonNode lower = null;
        JsonNode upper = null;
        boolean includeLower = true;
        boolean includeUpper = true;
        if (present(r.get("from"))) {
            lower = r.get("from");
            includeLower = r.path("include_lower").asBoolean(true);
        }
        if (present(r.get("to"))) {
            upper = r.get("to");
            includeUpper = r.path("include_upper").asBoolean(true);
        }
        if (present(r.get("gt"))) {
            lower = r.get("gt");
            includeLower = false;
        }
        if (present(r.get("gte"))) {
            lower = r.get("gte");
            includeLower = true;
        }
        if (present(r.get("lt"))) {
            upper = r.get("lt");
            includeUpper = false;
        }
        if (present(r.get("lte"))) {
            upper = r.get("lte");
            includeUpper = true;
        }
        for (JsonNode v : values(doc, e.getKey())) {
            Object value = comparable(v);
            if (value == null) {
                continue;
            }
            if (lower != null) {
                int c = compareValues(value, comparable(lower));
                if (c < 0 || (c == 0 && !includeLower)) {
                    continue;
                }
            }
            if (upper != null) {
                int c = compareValues(value, comparable(upper));
                if (c > 0 || (c == 0 && !includeUpper)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean present(JsonNode node) {
        return node != null && !node.isNull();
    }

    private static Map.Entry<String, JsonNode> singleField(JsonNode spec, String type) throws EsException {
        Map.Entry<String, JsonNode> found = null;
        Iterator<Map.Entry<String, JsonNode>> it = spec.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if ("boost".equals(e.getKey()) || "_name".equals(e.getKey())) {
                continue;
            }
            if (found != null) {
                throw new EsException(400, "parsing_exception",
                        "[" + type + "] query doesn't support multiple fields, found [" + found.getKey() + "] and [" + e.getKey() + "]");
            }
            found = e;
        }
        if (found == null) {
            throw new EsException(400, "parsing_exception", "[" + type + "] query has no field");
        }
        return found;
    }

    // ------------------------------------------------------------------ values

    /** The values of a field (dotted path into objects; arrays give each element), nulls left out. */
    private static List<JsonNode> values(JsonNode doc, String field) {
        List<JsonNode> out = new ArrayList<>();
        JsonNode direct = doc.get(field);
        if (direct != null) {
            flatten(direct, out);
            return out;
        }
        int dot = field.indexOf('.');
        while (dot > 0) {
            JsonNode child = doc.get(field.substring(0, dot));
            if (child != null) {
                String rest = field.substring(dot + 1);
                if (child.isArray()) {
                    for (JsonNode element : child) {
                        out.addAll(values(element, rest));
                    }
                } else if (child.isObject()) {
                    out.addAll(values(child, rest));
                }
            }
            dot = field.indexOf('.', dot + 1);
        }
        return out;
    }

    private static void flatten(JsonNode node, List<JsonNode> out) {
        if (node.isArray()) {
            for (JsonNode element : node) {
                flatten(element, out);
            }
        } else if (!node.isNull()) {
            out.add(node);
        }
    }

    /** Keyword equality: numbers by value (also against numeric text), booleans as "true"/"false", text exactly. */
    private static boolean sameTerm(JsonNode docValue, JsonNode queryValue) {
        BigDecimal a = number(docValue);
        BigDecimal b = number(queryValue);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return docValue.asText().equals(queryValue.asText());
    }

    private static BigDecimal number(JsonNode node) {
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isTextual() && node.asText().matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return new BigDecimal(node.asText());
        }
        return null;
    }

    /** A value to compare in range and sort: BigDecimal for numbers, Instant for ISO dates, else String. */
    private static Object comparable(JsonNode node) {
        if (node == null || node.isNull() || node.isContainerNode()) {
            return null;
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = node.asText();
        Instant instant = parseDate(text);
        if (instant != null) {
            return instant;
        }
        BigDecimal n = number(node);
        return n != null ? n : text;
    }

    private static Instant parseDate(String text) {
        if (text.length() < 10 || text.charAt(4) != '-' || text.charAt(7) != '-') {
            return null;
        }
        try {
            if (text.length() == 10) {
                return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
            }
            String t = text.replace(' ', 'T');
            if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                return OffsetDateTime.parse(t.matches(".*[+-]\\d\\d\\d\\d$")
                        ? t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2) : t).toInstant();
            }
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Orders values of one kind; a date against epoch milliseconds compares as instants; mixed kinds as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Instant && b instanceof BigDecimal) {
            b = Instant.ofEpochMilli(((BigDecimal) b).longValue());
        } else if (a instanceof BigDecimal && b instanceof Instant) {
            a = Instant.ofEpochMilli(((BigDecimal) a).longValue());
        } else if (a instanceof Long && b instanceof BigDecimal) {
            a = BigDecimal.valueOf((Long) a);
        } else if (a instanceof BigDecimal && b instanceof Long) {
            b = BigDecimal.valueOf((Long) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
