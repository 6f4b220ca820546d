/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") server: the cell-level audit it writes to Elasticsearch. When a save
   or computing command carries the audit extension properties (auditIndex, audit.ip, audit.port, audit.username,
   audit.password, eventId: set by OlapDataAuditService), every changed cell becomes one document of that index:
   {eventId, cubeNumber, measure, traceId, created (UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), <dimension>: member…,
   oldValue, newValue, typeChange: add | update | delete}, sent with the Elasticsearch index API
   (POST http://ip:port/<index>/_doc). A failure is logged and does not undo the write. */
package kd.bos.olap.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Works out the target URL, the optional Basic credentials and one UTC timestamp once per call,
 * then posts one JSON document per change through post. post throws on any HTTP status of 400 or
 * more, and because the catch sits outside the loop, the first failure skips the rest of that
 * call's documents and is only logged.
 */
final class OlapAudit {

    private static final Log log = LogFactory.getLog(OlapAudit.class);

    private OlapAudit() {
    }

    static void send(Map<String, String> ext, String cube, String measure, long traceId, List<Object[]> changes) {
        if (ext == null || changes.isEmpty()) {
            return;
        }
        String index = ext.get("auditIndex");
        String ip = ext.get("audit.ip");
        String port = ext.get("audit.port");
        if (index == null || ip == null || ip.isEmpty()) {
            return;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = utc.format(new Date());
        String url = "http://" + ip + (port == null || port.isEmpty() ? "" : ":" + port) + "/" + index + "/_doc";
        String auth = null;
        if (ext.get("audit.username") != null && !ext.get("audit.username").isEmpty()) {
            String pwd = ext.get("audit.password") == null ? "" : ext.get("audit.password");
            auth = "Basic " + Base64.getEncoder().encodeToString(
                    (ext.get("audit.username") + ":" + pwd).getBytes(StandardCharsets.UTF_8));
        }
        try {
            for (Object[] change : changes) {
                JSONObject doc = new JSONObject(true);
                doc.put("eventId", ext.get("eventId"));
                doc.put("cubeNumber", cube);
                doc.put("measure", measure);
                doc.put("traceId", String.valueOf(traceId));
                doc.put("created", created);
                @SuppressWarnings("unchecked")
                Map<String, String> members = (Map<String, String>) change[0];
                for (Map.Entry<String, String> e : members.entrySet()) {
                    doc.put(e.getKey(), e.getValue());
                }
                doc.put("oldValue", text(change[1]));
                doc.put("newValue", text(change[2]));
                doc.put("typeChange", change[1] == null ? "add" : (change[2] == null ? "delete" : "update"));
                post(url, auth, doc.toJSONString());
            }
        } catch (IOException e) {
            log.error("olap audit to " + url + " failed", e);
        }
    }

    private static Object text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v;
    }

    private static void post(String url, String auth, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(3000);
        c.setReadTimeout(10000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in != null) {
            in.close();
        }
        if (status >= 400) {
            throw new IOException("HTTP " + status + " from " + url);
        }
    }
}
