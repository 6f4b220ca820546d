/*
 * Talks to Elasticsearch over plain HTTP through one shared instance. Each HTTP call builds its
 * URL from the "audit" server settings and sends it through execute, which adds basic credentials
 * and a JSON body, then returns status and body. existsIndex and createIndex together make sure an
 * index exists, and index writes one JSON document. search posts a SearchSourceBuilder query and
 * rebuilds the reply as SearchHits, which convertHits turns into typed objects. Write-side calls
 * only log failures, while search throws KDBizException.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Elasticsearch 访问（HTTP）。服务器配置来自系统属性 epm.es.{服务名}.ip / port / httpport / username /
 * password（Encrypters 编码）/ batchSize。
 */
public class ElasticSearchService {

    private static final Log log = LogFactory.getLog(ElasticSearchService.class);

    private static final String DOC_TYPE = "_doc";

    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    /**
     * Unknown JSON properties are ignored when reading, so the "_id" field that convertHits
     * injects does not break target types that lack it.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    private ElasticSearchService() {
    }

    /**
     * 服务器配置：ip、port、httpport、username、password、batchSize
     */
    public Map<String, String> getServerConfig(String name) {
        // Every key is read from a system property under this prefix. ip, port and batchSize fall
        // back to defaults, while httpport, username and password are null when unset.
        String prefix = "epm.es." + name + ".";
        Map<String, String> config = new HashMap<>(8);
        config.put("ip", System.getProperty(prefix + "ip", "127.0.0.1"));
        config.put("port", System.getProperty(prefix + "port", "9200"));
        config.put("httpport", System.getProperty(prefix + "httpport"));
        config.put("username", System.getProperty(prefix + "username"));
        config.put("password", System.getProperty(prefix + "password"));
        config.put("batchSize", System.getProperty(prefix + "batchSize", "1000"));
        return config;
    }

    private String baseUrl() {
        Map<String, String> config = getServerConfig("audit");
        // A configured HTTP port wins over the general port; for example, port 9200 with httpport
        // 9201 gives a URL ending in :9201.
        String port = config.get("httpport") == null ? config.get("port") : config.get("httpport");
        return "http://" + config.get("ip") + ":" + port;
    }

    private void auth(HttpRequestBase request) {
        Map<String, String> config = getServerConfig("audit");
        String user = config.get("username");
        // Basic auth is added only when a non-empty username is configured. The stored password
        // goes through Encrypters.decode first, and a missing password becomes empty, giving
        // "user:" before Base64.
        if (user != null && !user.isEmpty()) {
            String pwd = config.get("password") == null ? "" : Encrypters.decode(config.get("password"));
            String token = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            request.setHeader("Authorization", "Basic " + token);
        }
    }

    private static class Response {
        private final int status;
        private final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Response execute(HttpRequestBase request, String json) throws IOException {
        // Connect timeout is 10 s and socket read timeout is 30 s, applied to every request.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build();
        request.setConfig(config);
        auth(request);
        // Only entity-enclosing requests such as POST and PUT carry a body; for HEAD the json
        // argument is ignored.
        if (json != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        // A new client is created and closed on each call. The body is read to a string inside the
        // try, so it is consumed before the connection closes. Non-2xx statuses are returned
        // rather than thrown; only transport errors surface as IOException.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Response(response.getStatusLine().getStatusCode(), body);
        }
    }

    public boolean existsIndex(String index) {
        try {
            // Only status 200 counts as existing. A transport error is logged and reported as
            // missing, which makes checkAndCreateIndexs go on to createIndex.
            return execute(new HttpHead(baseUrl() + "/" + index), null).status == 200;
        } catch (IOException e) {
            log.error("existsIndex error: " + index, e);
            return false;
        }
    }

    public void createIndex(String index) {
        try {
            Response response = execute(new HttpPut(baseUrl() + "/" + index), "{}");
            // A failing status whose body mentions already_exists is not logged, so an index
            // created concurrently elsewhere counts as fine; no exception leaves this method.
            if (response.status >= 300 && (response.body == null || !response.body.contains("already_exists"))) {
                log.error("createIndex failed: " + index + ", " + response.body);
            }
        } catch (IOException e) {
            log.error("createIndex error: " + index, e);
        }
    }

    /** 写入（或覆盖）一个文档 */
    public void index(String index, String id, Object doc) {
        try {
            // With an id, the document is PUT to that id and replaces any existing one; without an
            // id, it is POSTed and the server assigns one. refresh=true makes the write visible to
            // the next search at once.
            String url = baseUrl() + "/" + index + "/" + DOC_TYPE + (id == null ? "" : "/" + id) + "?refresh=true";
            HttpRequestBase request = id == null ? new HttpPost(url) : new HttpPut(url);
            Response response = execute(request, mapper.writeValueAsString(doc));
            if (response.status >= 300) {
                log.error("index doc failed: " + index + ", " + response.body);
            }
        } catch (IOException e) {
            log.error("index doc error: " + index, e);
        }
    }

    /**
     * 查询，索引可以逗号分隔或带通配符；不存在的索引忽略
     */
    public SearchHits search(String index, SearchSourceBuilder sourceBuilder) {
        try {
            // ignore_unavailable and allow_no_indices make missing or unmatched indices return an
            // empty result instead of an error, so comma lists and wildcards may name indices not
            // yet created.
            Response response = execute(new HttpPost(baseUrl() + "/" + index
                    + "/_search?ignore_unavailable=true&allow_no_indices=true"), sourceBuilder.toString());
            if (response.status >= 300) {
                // Thrown inside the try but not an IOException, so it propagates as is rather than
                // being rewrapped below.
                throw new KDBizException("search failed: " + response.body);
            }
            return toHits(mapper.readTree(response.body));
        } catch (IOException e) {
            throw new KDBizException("search error: " + e.getMessage());
        }
    }

    private SearchHits toHits(JsonNode root) throws IOException {
        JsonNode hitsNode = root.path("hits");
        JsonNode totalNode = hitsNode.path("total");
        // hits.total may be an object such as {"value": n, ...} or a plain number, and both are
        // accepted; a missing node reads as 0.
        long total = totalNode.isObject() ? totalNode.path("value").asLong() : totalNode.asLong();
        List<SearchHit> hits = new ArrayList<>();
        // docId is only the position in this reply, starting at 0, not a server value; the real id
        // comes from _id.
        int docId = 0;
        for (JsonNode hitNode : hitsNode.path("hits")) {
            SearchHit hit = new SearchHit(docId++, hitNode.path("_id").asText(), new Text(DOC_TYPE), new HashMap<>());
            // _source is re-serialized to JSON bytes so that getSourceAsString can return it to
            // convertHits; the max score passed below is a fixed 1.0.
            hit.sourceRef(new BytesArray(mapper.writeValueAsString(hitNode.path("_source"))));
            hits.add(hit);
        }
        return new SearchHits(hits.toArray(new SearchHit[0]), total, 1.0f);
    }

    /**
     * 把命中的文档转成对象；文档 id 放在 "_id" 中（目标类型有该属性时）
     */
    public <T> List<T> convertHits(SearchHit[] hits, TypeReference<T> type) {
        // A null array gives an empty list. Otherwise the list is sized to the hit count, but hits
        // whose source cannot be read are logged and skipped, so the list can be shorter.
        List<T> list = new ArrayList<>(hits == null ? 0 : hits.length);
        if (hits == null) {
            return list;
        }
        for (SearchHit hit : hits) {
            try {
                JsonNode node = mapper.readTree(hit.getSourceAsString());
                // The hit id is written into the source object under "_id", overwriting any field
                // of that name, so a target type with an _id property receives it. Non-object
                // sources are converted unchanged.
                if (node instanceof ObjectNode) {
                    ((ObjectNode) node).put("_id", hit.getId());
                }
                list.add(mapper.convertValue(node, mapper.getTypeFactory().constructType(type)));
            } catch (IOException e) {
                log.error("convertHits error: " + hit.getId(), e);
            }
        }
        return list;
    }

}
