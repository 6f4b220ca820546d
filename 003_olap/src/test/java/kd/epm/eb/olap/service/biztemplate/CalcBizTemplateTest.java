/*
 * Drives CalcBizTemplate end to end on a model fixture seeded with three cells. It runs one rule
 * that sets A0101 to twice A0102 over a two-account, two-month range. Each run builds a fresh
 * template, wraps the rule in an AlgoCalcRequest and reads back either the returned cells or the
 * stored ones, both keyed as Account/BudgetPeriod strings. The tests cover change-only returns,
 * repeat runs, ranges that miss the target, overflow, rules flagged NOTLEAF and locked cells. They
 * also check the MDX the engine receives, read through Driver's list of opened connections, and
 * the audit documents written to a local Elasticsearch server.
 */
package kd.epm.eb.olap.service.biztemplate;

import static kd.epm.eb.olap.service.OlapManagerTest.at;
import static kd.epm.eb.olap.service.OlapManagerTest.lock;
import static kd.epm.eb.olap.service.OlapManagerTest.model;
import static kd.epm.eb.olap.service.OlapManagerTest.range;
import static kd.epm.eb.olap.service.OlapManagerTest.rule;
import static kd.epm.eb.olap.service.OlapManagerTest.save;
import static kd.epm.eb.olap.service.OlapManagerTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.elasticsearch.OlapDataAuditESIndexStrategy;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import standin.elasticsearch.ElasticsearchServer;

class CalcBizTemplateTest {

    /**
     * Range specs take the form Dimension=member,member; together these two cover four cells,
     * A0101 and A0102 by M01 and M02, which hold both the rule's target and its source.
     */
    private static final String RANGE_AC = "Account=A0101,A0102";
    private static final String RANGE_BP = "BudgetPeriod=FY2026.M01,FY2026.M02";

    /** A0101/M01=10, A0102/M01=20, A0102/M02=30. */
    private static ModelFixture data(ModelFixture f) {
        // With no overrides at(f) addresses A0101/M01, so the three pairs written here give the
        // values named above; A0101/M02 stays empty until a rule fills it.
        save(f, new OlapWriteOption(), at(f), new BigDecimal("10"), at(f, "Account=A0102"), new BigDecimal("20"),
                at(f, "Account=A0102", "BudgetPeriod=FY2026.M02"), new BigDecimal("30"));
        return f;
    }

    private static Map<String, Object> stored(ModelFixture f) {
        // Reads back every stored cell in the full four-cell range and keys each value by its
        // Account and BudgetPeriod members joined with a slash, e.g. key A0102/FY2026.M02 with
        // value 30.
        return values(OlapManager.getInstance().queryList(new QueryRequest(f.modelId(), f.datasetId(),
                range(f, RANGE_AC, RANGE_BP))), "Account", "BudgetPeriod");
    }

    private static List<BGCell> run(ModelFixture f, RuleDto rule, boolean returnChange, String... range) {
        // A new template per call, so the change-data flag set on one run never carries over to
        // the next.
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        template.setReturnChangeData(returnChange);
        // The singleton rule list is copied into an ArrayList so the request holds a modifiable
        // list.
        return template.doService(new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, range),
                new ArrayList<>(Collections.singletonList(rule))));
    }

    private static Map<String, Object> map(String... keyValues) {
        Map<String, Object> m = new HashMap<>();
        // Reads alternate keys and values; an odd number of arguments makes the last key read past
        // the end and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    @Test
    void aSimpleRuleIsComputedOnTheServerAndTheChangesReturned() {
        ModelFixture f = data(model());
        RuleDto r = rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102");
        // With change data on, only the two target cells come back: A0101/M01 = 20*2 = 40 and
        // A0101/M02 = 30*2 = 60.
        List<BGCell> changed = run(f, r, true, RANGE_AC, RANGE_BP);
        Map<String, Object> expected = map("A0101/FY2026.M01", "40", "A0101/FY2026.M02", "60");
        assertEquals(expected, values(changed, "Account", "BudgetPeriod"));
        expected.put("A0102/FY2026.M01", "20");
        expected.put("A0102/FY2026.M02", "30");
        assertEquals(expected, stored(f));
        // With change data off every cell in the range comes back, sources included, even though
        // nothing new is computed.
        assertEquals(expected, values(run(f, r, false, RANGE_AC, RANGE_BP), "Account", "BudgetPeriod"));
        assertEquals(0, run(f, r, true, RANGE_AC, RANGE_BP).size());

        // A0102/M01 goes to 21, yet neither run below recomputes A0101: one range leaves out the
        // target account, the other names only the quarter and year instead of months, so
        // A0101/M01 stays 40.
        save(f, new OlapWriteOption(), at(f, "Account=A0102"), new BigDecimal("21"));
        expected.put("A0102/FY2026.M01", "21");
        assertEquals(0, run(f, r, true, "Account=A0102", RANGE_BP).size());
        assertEquals(0, run(f, r, true, RANGE_AC, "BudgetPeriod=FY2026.Q1,FY2026").size());
        assertEquals(expected, stored(f));

        // 9E17 times 100 is 9E19; the run must fail with a message that names rule R9 and says the
        // result exceeded the maximum value.
        save(f, new OlapWriteOption(), at(f, "Account=A0102"), new BigDecimal("9E17"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> run(f, rule(f, "R9", "MBR:[L]=MBR:[k1]*100", "A0101", "k1", "A0102"), true, RANGE_AC, RANGE_BP));
        assertEquals("规则[R9]执行失败[计算结果值已超最大值，本次计算无效。],请联系管理员处理。", e.getMessage());
    }

    @Test
    void lockedOrNotLeafRulesAreLeftAloneUnlessNotLeafRulesAreAsked() {
        ModelFixture f = data(model());
        RuleDto r = rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102");
        // Both leaf-feature fields are set because the rule carries one from the algo package and
        // one from the service package.
        r.setLeafFeature(kd.epm.eb.algo.olap.LeafFeature.NOTLEAF);
        r.setNewLeafFeature(LeafFeature.NOTLEAF);
        Map<String, Object> before = stored(f);
        Driver.openedConnections().clear();
        // A default template skips the NOTLEAF rule entirely: nothing is returned and no engine
        // connection is opened.
        assertEquals(0, run(f, r, false, RANGE_AC, RANGE_BP).size());
        assertTrue(Driver.openedConnections().isEmpty());
        CalcBizTemplate notLeaf = CalcBizTemplate.newInstance();
        notLeaf.setCalcOneRule(true);
        notLeaf.setReturnChangeData(true);
        // With calcOneRule set the rule does reach the engine, and the scoped expression built for
        // it keeps the NOTLEAF flag.
        assertEquals(0, notLeaf.doService(new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, RANGE_AC, RANGE_BP),
                new ArrayList<>(Collections.singletonList(r)))).size());
        assertEquals(kd.epm.eb.algo.olap.LeafFeature.NOTLEAF, ((MetadataAPIImpl) Driver.openedConnections().get(0)
                .getMetadataAPI()).getScopedExpressions().get(0).getLeafFeature());
        // Locks E01 for the quarter; a fresh leaf rule then changes nothing, and the stored data
        // still equals the snapshot taken before any run in this test.
        lock(f, "E01", "FY2026.Q1");
        assertEquals(0, run(f, rule(f, "R2", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"), false, RANGE_AC, RANGE_BP).size());
        assertEquals(before, stored(f));
    }

    @Test
    void otherRulesGoThroughTheMdxEngineAndSaveOnlyWhatChanged() {
        ModelFixture f = data(model());
        lock(f, "E0101", "FY2026.M02");
        RuleDto r = rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102");
        Map<String, Object> before = stored(f);
        Driver.openedConnections().clear();
        // Only the A0102 source cells come back here; no A0101 result is returned or, as the
        // stored check below shows, saved.
        Map<String, Object> engine = map("A0102/FY2026.M01", "20", "A0102/FY2026.M02", "30");
        assertEquals(engine, values(run(f, r, false, RANGE_AC, RANGE_BP), "Account", "BudgetPeriod"));
        MetadataAPIImpl api = (MetadataAPIImpl) Driver.openedConnections().get(0).getMetadataAPI();
        // The rule's k1 member is rewritten as its full dimension path in the MDX sent to the
        // engine.
        assertEquals("`ACC`.`Account`.`A01`.`A0102`*2", api.getScopedExpressions().get(0).getRightMdx());
        assertEquals(0, run(f, r, true, RANGE_AC, RANGE_BP).size());
        assertEquals(before, stored(f));

        Driver.openedConnections().clear();
        // Account A0102 alone leaves out the target member, so the template returns nothing and
        // opens no connection.
        Map<String, Set<String>> outOfScope = range(f, "Account=A0102", RANGE_BP);
        CalcBizTemplate template = CalcBizTemplate.newInstance();
        assertEquals(0, template.doService(new AlgoCalcRequest(f.modelId(), f.datasetId(), outOfScope,
                new ArrayList<>(Collections.singletonList(r)))).size());
        assertTrue(Driver.openedConnections().isEmpty());
    }

    @Test
    void theServerCalculationIsAuditedAsABusinessRule() throws Exception {
        ElasticsearchServer es = ElasticsearchServer.startForAudit();
        try {
            ModelFixture f = model();
            // Turning on the data log for this model in the parameter table makes its saves
            // audited.
            DB.execute(BgBaseConstant.epm, "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)",
                    DB.genGlobalLongId(), f.modelId(), LogParamEnum.DataLogParam.getNodeId(), "{\"opendatalog\":true}");
            OlapContext.clearSaveDataContext();
            data(f);
            run(f, rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"), true, RANGE_AC, RANGE_BP);
            String businessIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(f.modelNumber());
            Map<String, Object> event = null;
            // The event may be indexed late, so this polls up to 50 times at 100 ms, about five
            // seconds, for a bizrule document.
            for (int i = 0; i < 50 && event == null; i++) {
                Thread.sleep(100);
                event = es.documents(businessIndex).values().stream()
                        .filter(d -> "bizrule".equals(d.get("operateType"))).findFirst().orElse(null);
            }
            assertTrue(event != null, "no bizrule event in " + es.documents(businessIndex).values());
            Object eventId = event.get("eventId");
            // The OLAP index must hold exactly two cell documents under that event, matching the
            // two A0101 cells the rule writes.
            assertEquals(2, es.documents(OlapDataAuditESIndexStrategy.buildOlapIndex(f.modelNumber())).values().stream()
                    .filter(d -> eventId.equals(d.get("eventId"))).count());
        } finally {
            es.stop();
        }
    }
}
