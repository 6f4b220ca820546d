/*
 * Integration test for OlapDataAuditLogSearchOP.search against an Elasticsearch server started
 * once for the class. It indexes two business events and three cell-change documents for a fixture
 * model, then searches with an Account filter and checks the total, the user and member objects
 * filled into each AuditLogBill, a later page, and a cube with no events.
 */
package kd.epm.eb.business.olapdataaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.olapdataaudit.OlapDataAuditLogSearchOP.AuditLogQueryParam;
import kd.epm.eb.common.Page;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.elasticsearch.ElasticSearchService;
import kd.epm.eb.common.elasticsearch.ESDateUtils;
import kd.epm.eb.common.elasticsearch.OlapDataAuditESIndexStrategy;
import kd.epm.eb.common.testkit.ModelFixture;
import standin.elasticsearch.ElasticsearchServer;

class OlapDataAuditLogSearchOPTest {

    private static ElasticsearchServer es;

    @BeforeAll
    static void startEs() throws Exception {
        // The server is shared by every test in the class and stopped once after all of them.
        es = ElasticsearchServer.startForAudit();
    }

    @AfterAll
    static void stopEs() {
        es.stop();
    }

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Builds a document from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> doc(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Saves a bos_user whose number doubles as its name and returns the new id, which the event
     * documents refer to as a string.
     */
    private static long user(String number) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("number", number);
        u.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{u});
        return u.getLong("id");
    }

    /** G1: business events of the cube, then their cell changes filtered by member, filled with user and member objects */
    @Test
    void searchAuditLog() {
        ModelFixture fx = ModelFixture.create();
        // The current time in UTC format is used for every document, so all of them fall inside
        // the one-hour window below.
        String now = ESDateUtils.formatUTCDateFormat(new Date());
        long u1 = user("alice");
        long u2 = user("bob");
        String biz = OlapDataAuditESIndexStrategy.buildBusinessIndex(fx.modelNumber());
        String olap = OlapDataAuditESIndexStrategy.buildOlapIndex(fx.modelNumber());
        ElasticSearchService svc = ElasticSearchService.getInstance();
        svc.index(biz, "e1", doc("eventId", "e1", "operateTime", now, "cubeNumber", fx.cubeNumber(), "userId", String.valueOf(u1),
                "operateType", "save", "ip", "10.0.0.1", "traceId", "t1", "formId", "eb_report"));
        svc.index(biz, "e2", doc("eventId", "e2", "operateTime", now, "cubeNumber", fx.cubeNumber(), "userId", String.valueOf(u2),
                "operateType", "import", "ip", "10.0.0.2", "traceId", "t2"));
        svc.index(olap, "d1", doc("eventId", "e1", "created", now, "Account", "A0101", "Entity", "E0101", "oldValue", 1, "newValue", 2, "typeChange", "update"));
        svc.index(olap, "d2", doc("eventId", "e1", "created", now, "Account", "A0102", "Entity", "E0101", "newValue", 3, "typeChange", "add"));
        // d3 belongs to e2 and names an Entity member, GONE, that does not exist in the model.
        svc.index(olap, "d3", doc("eventId", "e2", "created", now, "Account", "A0101", "Entity", "GONE", "oldValue", 4, "typeChange", "delete"));

        Date start = new Date(System.currentTimeMillis() - 3600_000L);
        // The window reaches one hour either side of now.
        Date end = new Date(System.currentTimeMillis() + 3600_000L);
        AuditLogQueryParam qp = new AuditLogQueryParam(fx.modelId(), fx.cubeNumber(), start, end);
        // Filtering on A0101 keeps d1 and d3 and drops d2, which gives one record per event and a
        // total of 2.
        qp.setDimMemberMap(Collections.singletonMap("Account", new HashSet<>(Collections.singletonList("A0101"))));
        Page<AuditLogBill> page = OlapDataAuditLogSearchOP.search(fx.modelId(), fx.datasetId(), qp, 1, 10);
        assertEquals(2, page.getTotal());
        Map<String, AuditLogBill> byEvent = new HashMap<>();
        for (AuditLogBill b : page.getRecords()) {
            byEvent.put(b.getEventId(), b);
        }
        AuditLogBill b1 = byEvent.get("e1");
        assertEquals("alice", b1.getUserDy().getString("number"));
        assertEquals("save", b1.getOperateType());
        assertEquals("eb_report", b1.getTransactionType());
        // Old and new values come back as strings.
        assertEquals("1", b1.getOldValue());
        assertEquals("2", b1.getNewValue());
        assertEquals("A0101", b1.getDimMemberToDojMap().get("account").getString("number"));
        assertEquals(fx.memberId("Account", "A0101"), b1.getDimMemberToDojMap().get("account").getLong("id"));
        AuditLogBill b2 = byEvent.get("e2");
        assertEquals("bob", b2.getUserDy().getString("number"));
        // e2's change has no newValue, which comes back as an empty string.
        assertEquals("", b2.getNewValue());
        // Member objects are keyed by lower-cased dimension number; an unknown member still
        // carries its number, and a dimension absent from the change document gives no entry.
        assertEquals("GONE", b2.getDimMemberToDojMap().get("entity").getString("number"));
        assertNull(b2.getDimMemberToDojMap().get("version"));

        // a later page of a search whose events are more than one page
        Page<AuditLogBill> second = OlapDataAuditLogSearchOP.search(fx.modelId(), fx.datasetId(), qp, 2, 1);
        // With page size 1, the total still counts both events while the page holds one record.
        assertEquals(2, second.getTotal());
        assertEquals(1, second.getRecords().size());

        qp.setCubeNumber("NOCUBE");
        Page<AuditLogBill> none = OlapDataAuditLogSearchOP.search(fx.modelId(), fx.datasetId(), qp, 1, 10);
        assertEquals(0, none.getTotal());
        // An unknown cube gives a total of 0, with records either null or empty.
        assertTrue(none.getRecords() == null || none.getRecords().isEmpty());
    }
}
