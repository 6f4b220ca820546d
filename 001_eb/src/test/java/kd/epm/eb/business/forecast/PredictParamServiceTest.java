/*
 * Exercises the forecast parameter services against a fixture model: per-model settings,
 * prediction targets, and the factors stored under a target. Targets and factors are built from
 * one JSON member configuration made by conf and one dimension-view JSON. The settings part checks
 * that saving is an upsert. The target part checks matching of cells to targets, and the factor
 * part checks hash-based duplicate detection. The closing steps check that deleting a target also
 * removes its factors.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.*;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

class PredictParamServiceTest {

    /**
     * Removes the ModelCacheContext after each test so cached model data from one fixture does not
     * leak into the next test.
     */
    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D1: settings saved per model (second save updates the same row), targets and factors saved, matched, deleted */
    @Test
    void savesAndReadsForecastSettings() {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        PredictParamService params = PredictParamService.getInstance();
        // Before any save, isShow reports false for a new model.
        assertFalse(params.isShow(m));
        Long id = params.save(m, fx.memberId("DataType", "Actual"), fx.memberId("Version", "V01"), 12, "arima", "1", true);
        Long again = params.save(m, fx.memberId("DataType", "Budget"), fx.memberId("Version", "V02"), 24, "prophet", "2", false);
        // The second save returns the first save's id, so settings are one row per model that
        // later saves overwrite.
        assertEquals(id, again);
        DynamicObject p = params.query(m);
        // query reflects the second save's version, sample length and model, not the first save's
        // values.
        assertEquals(fx.memberId("Version", "V02"), p.getLong("version"));
        assertEquals(24, p.getInt("samplelen"));
        assertEquals("prophet", p.getString("usemodel"));
        // The second save passed false as its last argument and isShow reads false, so the first
        // save's true did not persist.
        assertFalse(params.isShow(m));

        PredictParamTargetService targets = PredictParamTargetService.getInstance();
        // Dimension-view JSON that maps Entity to the fixture's entity view id, reused for every
        // target and factor below.
        String views = "{\"Entity\":" + fx.entityViewId() + "}";
        // A null first argument creates a new target. t1 covers entity E01 with scope 50 and
        // account A0101, and t2 covers E0101 and A0102, both with scope 10.
        long t1 = targets.save(null, m, fx.datasetId(), conf(fx, "E01", 50, "A0101", 10), views);
        long t2 = targets.save(null, m, fx.datasetId(), conf(fx, "E0101", 10, "A0102", 10), views);
        assertEquals(2, targets.queryByModelAndDataset(m, fx.datasetId()).size());
        // queryMemory is expected to return the target with the higher of the two ids.
        assertEquals(Math.max(t1, t2), targets.queryMemory(m, fx.datasetId()).getLong("id"));

        // cell is the fixture's first-leaf cell, and on its own it matches only t1 (see the second
        // matchParamTarget call). other swaps the account to A0102 to reach t2. none uses A01,
        // which adds no target beyond t1 and t2.
        Map<String, String> cell = new HashMap<>(fx.firstLeaves());
        Map<String, String> other = new HashMap<>(cell);
        other.put("Account", "A0102");
        Map<String, String> none = new HashMap<>(cell);
        none.put("Account", "A01");
        Set<Long> matched = targets.matchParamTarget(m, fx.datasetId(), fx.cache(),
                fx.cache().getDimensionList(fx.datasetId()), Arrays.asList(cell, other, none));
        assertEquals(new java.util.HashSet<>(Arrays.asList(t1, t2)), matched);
        assertEquals(Collections.singleton(t1), targets.matchParamTarget(m, fx.datasetId(), fx.cache(),
                fx.cache().getDimensionList(fx.datasetId()), Collections.singletonList(cell)));

        PredictParamFactorService factors = PredictParamFactorService.getInstance();
        // Both factors hang under t1 and differ only in entity (E0101 vs E0102), which is enough
        // to give them different hash ids.
        long f1 = factors.save(null, t1, "cost", m, fx.datasetId(), conf(fx, "E0101", 10, "A0102", 10), views);
        long f2 = factors.save(null, t1, "sales", m, fx.datasetId(), conf(fx, "E0102", 10, "A0102", 10), views);
        PredFactor pf = factors.queryFactor(f1);
        assertEquals("cost", pf.getName());
        long hash = Long.parseLong(pf.getHashId());
        assertNotEquals(hash, Long.parseLong(factors.queryFactor(f2).getHashId()));
        // With a null own-id, f1's hash counts as a duplicate. Passing f1's own id excludes f1
        // itself, so nothing is found.
        assertNotNull(factors.checkSameDimHashId(null, t1, fx.datasetId(), hash));
        assertNull(factors.checkSameDimHashId(f1, t1, fx.datasetId(), hash));
        assertEquals(2, factors.queryFactor(Collections.singleton(t1)).size());

        // Deleting a target also removes its factors. Afterwards, querying the target or the
        // factor throws KDBizException, while t2 stays loadable.
        targets.delete(t1);
        assertEquals(0, factors.queryByTarget(t1).size());
        KDBizException gone = assertThrows(KDBizException.class, () -> targets.query(t1));
        assertTrue(gone.getMessage().contains("预测对象已被删除"));
        assertThrows(KDBizException.class, () -> factors.query(f1));
        assertEquals(t2, targets.query(t2).getLong("id"));
    }

    /** memory is replaced per target dataset; the guide is needed once per user */
    @Test
    void memoryAndGuide() {
        ModelFixture fx = ModelFixture.create();
        PredictMemoryService memory = PredictMemoryService.getInstance();
        long target = fx.datasetId();
        memory.save(target, Arrays.asList(factor(fx, "a"), factor(fx, "b")));
        memory.save(target, Collections.singletonList(factor(fx, "c")));
        List<PredFactor> kept = memory.queryMemory(target);
        assertEquals(1, kept.size());
        assertEquals("c", kept.get(0).getName());

        PredictGuideService guide = PredictGuideService.getInstance();
        guide.save();
        assertTrue(guide.isNeedGuide());
    }

    /**
     * Builds a PredFactor from lenient single-quoted JSON through fastjson. Every factor made here
     * shares hashId 7 and empty dimConf and dimView.
     */
    private static PredFactor factor(ModelFixture fx, String name) {
        return JSON.parseObject("{name:'" + name + "',hashId:'7',model:'" + fx.modelId() + "',dataset:'"
                + fx.datasetId() + "',dimConf:'{}',dimView:'{}'}", PredFactor.class);
    }

    /**
     * Builds a target or factor member configuration covering every first-leaf dimension. Each
     * dimension maps to a one-element list of {number, scope}, and scope is stored as a string.
     * Entity and Account take the given member and scope, and every other dimension keeps its leaf
     * with scope 10. For example, conf(fx, "E01", 50, "A0101", 10) puts Entity: [{number: E01,
     * scope: "50"}].
     */
    static String conf(ModelFixture fx, String entity, int entityScope, String account, int accountScope) {
        JSONObject conf = new JSONObject();
        for (Map.Entry<String, String> e : fx.firstLeaves().entrySet()) {
            String num = "Entity".equals(e.getKey()) ? entity : "Account".equals(e.getKey()) ? account : e.getValue();
            int scope = "Entity".equals(e.getKey()) ? entityScope : "Account".equals(e.getKey()) ? accountScope : 10;
            conf.put(e.getKey(), Collections.singletonList(new JSONObject().fluentPut("number", num).fluentPut("scope", "" + scope)));
        }
        return conf.toJSONString();
    }
}
