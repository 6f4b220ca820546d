/*
 * Tests audit logging of OLAP saves against an in-process Elasticsearch server that all tests
 * share. A model's data log is switched on by inserting a parameter row. After that, a save run
 * under a SaveDataContext writes one audit document per cell and a business event document, and
 * all of them share one eventId. The second test covers enhanceCommandWithAudit directly. The
 * on/off answer is cached per model until clearCache. Once the log is on, every command gets the
 * same eventId and the connection properties, and ext properties already on a command are kept.
 */
package kd.epm.eb.common.elasticsearch;

import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.at;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.testkit.ModelFixture;
import standin.elasticsearch.ElasticsearchServer;

class OlapDataAuditServiceTest {

    /**
     * Started once before all tests and stopped after them, so every model's indexes live on the
     * same server.
     */
    private static ElasticsearchServer es;

    private final OlapDataAuditService service = OlapDataAuditService.getInstance();

    @BeforeAll
    static void startEs() throws Exception {
        es = ElasticsearchServer.startForAudit();
    }

    @AfterAll
    static void stopEs() {
        es.stop();
    }

    /**
     * Stores {"opendatalog":true} for the data log node of the model; without this row the model
     * is not audited.
     */
    private static void openDataLog(ModelFixture f) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)",
                DB.genGlobalLongId(), f.modelId(), LogParamEnum.DataLogParam.getNodeId(), "{\"opendatalog\":true}");
    }

    @Test
    void savesOfAModelWithDataLogCarryTheAuditAndPublishTheBusinessEvent() throws Exception {
        ModelFixture f = ModelFixture.create();
        openDataLog(f);
        // The context must be set before the write; the assertion at 142 shows the write clears it
        // afterwards.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Save));
        // Writes two cells, the default coordinates and Account A0102, which is why exactly two
        // audit documents are expected.
        write(f, null, at(f), new BigDecimal("5"), at(f, "Account=A0102"), new BigDecimal("6"));
        assertNull(OlapContext.getSaveDataContext());

        Collection<Map<String, Object>> cells = es.documents(OlapDataAuditESIndexStrategy.buildOlapIndex(f.modelNumber())).values();
        assertEquals(2, cells.size());
        Object eventId = cells.iterator().next().get("eventId");
        assertNotNull(eventId);
        // Every cell document carries the same eventId and records typeChange "add".
        assertTrue(cells.stream().allMatch(d -> eventId.equals(d.get("eventId")) && "add".equals(d.get("typeChange"))));

        String businessIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(f.modelNumber());
        // The business event shows up asynchronously, so this polls up to 50 times at 100 ms,
        // about five seconds, before reading it.
        for (int i = 0; i < 50 && !es.documents(businessIndex).containsKey(eventId); i++) {
            Thread.sleep(100);
        }
        Map<String, Object> event = es.documents(businessIndex).get(eventId);
        assertEquals("save", event.get("operateType"));
        assertEquals(f.cubeNumber(), event.get("cubeNumber"));
        assertEquals(ModelFixture.USER_NAME, event.get("userName"));
        assertEquals("127.0.0.1", event.get("ip"));
    }

    @Test
    void auditIsAddedOnlyWhenTheParameterIsOnAndTheAnswerIsCachedUntilCleared() {
        ModelFixture f = ModelFixture.create();
        SaveCommandInfo save = new SaveCommandInfo();
        // This call runs before the parameter row exists, so "off" is cached. The call at 167
        // still adds no eventId even though the log is now open.
        service.enhanceCommandWithAudit(f.modelNumber(), f.cubeNumber(), save);
        openDataLog(f);
        service.enhanceCommandWithAudit(f.modelNumber(), f.cubeNumber(), save);
        assertFalse(save.getExtProperties() != null && save.getExtProperties().containsKey("eventId"));

        // Clearing the cache makes the next call read the parameter again, and this time it is on.
        service.clearCache(f.modelNumber());
        ComputingCommandInfo first = new ComputingCommandInfo();
        Map<String, String> trace = new HashMap<>();
        trace.put("traceId", "42");
        first.setExtProperties(trace);
        ComputingCommandInfo second = new ComputingCommandInfo();
        // Both commands in the list get one shared eventId. The existing "traceId" on the first
        // one survives, so the audit keys are added to its map.
        service.enhanceCommandWithAudit(f.modelNumber(), f.cubeNumber(), Arrays.<CommandInfo>asList(first, second));
        Map<String, String> ext = first.getExtProperties();
        assertEquals("42", ext.get("traceId"));
        assertEquals(OlapDataAuditESIndexStrategy.buildOlapIndex(f.modelNumber()), ext.get("auditIndex"));
        assertEquals("127.0.0.1", ext.get("audit.ip"));
        assertEquals(String.valueOf(es.getPort()), ext.get("audit.port"));
        assertEquals(ext.get("eventId"), second.getExtProperties().get("eventId"));
        // The business event is checked with no polling, so here it is written during the
        // enhancement call itself.
        assertTrue(es.documents(OlapDataAuditESIndexStrategy.buildBusinessIndex(f.modelNumber())).containsKey(ext.get("eventId")));
    }
}
