/*
 * Covers the forecast record lifecycle: creation of a record with one result row per target, and
 * the status transitions that hasPredicting, isPredict and isComplete observe. It also checks
 * canvas-wide deletion and cancellation. A second test sets result rows to status 3 with result
 * data, then looks up earlier results of the same cell through its dimension hash. The shared
 * helpers create and results are reused by PredictTaskTest and QueryServiceTest.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.entity.PredictRecord;
import kd.epm.eb.business.forecast.model.*;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

class PredictRecordServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D2: create writes the record (INIT, target cut to 150) and one result per target; status moves to complete */
    @Test
    void recordLifecycle() {
        ModelFixture fx = ModelFixture.create();
        long canvas = DB.genGlobalLongId();
        PredictRecordService svc = PredictRecordService.getInstance();
        // Forty copies of "A0101," make a 240-character target string, which the stored record
        // cuts to 150 characters. Two accounts give two targets.
        long id = create(fx, canvas, String.join("", Collections.nCopies(40, "A0101,")), "A0101", "A0102");
        PredictRecord rec = svc.load(id);
        // A fresh record is in status "0", and loading an id that was never saved gives null.
        assertEquals("0", rec.getStatus());
        assertEquals(150, rec.getTarget().length());
        assertEquals(fx.busModelId(), rec.getBizModel().longValue());
        assertEquals(2, PredictResultService.getInstance().queryAllCount(id));
        assertNull(svc.load(DB.genGlobalLongId()));

        // hasPredicting returns 0 while the record is still initial. It returns the record id once
        // the record is DOING, but only for that record's canvas; another canvas id gives 0.
        assertEquals(0L, svc.hasPredicting(fx.modelId(), null, null, canvas));
        svc.updateStatus(id, ForecastConstants.Status.DOING);
        assertEquals(id, svc.hasPredicting(fx.modelId(), null, null, canvas));
        assertEquals(0L, svc.hasPredicting(fx.modelId(), null, null, DB.genGlobalLongId()));
        assertFalse(svc.isComplete(id));
        svc.updateStatus(id, ForecastConstants.Status.PREDICT);
        assertTrue(svc.isPredict(id));
        svc.updateStatus(id, ForecastConstants.Status.SUCCESS);
        assertTrue(svc.isComplete(id));

        // Deleting by canvas removes both the record and all its result rows.
        svc.deleteCanvasRecord(canvas, null);
        assertNull(svc.load(id));
        assertEquals(0, PredictResultService.getInstance().queryAllCount(id));
    }

    /** the previous successful result of the same cell is found through the record/result tables; cancel fails the rest */
    @Test
    void previousResultAndCancel() {
        ModelFixture fx = ModelFixture.create();
        long canvas = DB.genGlobalLongId();
        PredictRecordService svc = PredictRecordService.getInstance();
        // Both records sit on the same canvas. first has results for A0101 and A0102, and second
        // has one for A0101 only.
        long first = create(fx, canvas, "t", "A0101", "A0102");
        long second = create(fx, canvas, "t", "A0101");
        // Collects the dimension hash of an A0101 result. Both records' A0101 rows carry the same
        // hash, which the two-row queryDataByDimHash result confirms.
        long hash = 0;
        for (long rec : new long[]{first, second}) {
            svc.updateStatus(rec, ForecastConstants.Status.SUCCESS);
            for (DynamicObject r : results(rec)) {
                r.set("status", "3");
                // Each record's single predicted value is its id modulo 100, so the value
                // identifies which record a returned result came from.
                r.set("resultdata", "{\"predDataList\":[" + rec % 100 + ".0],\"predIndexNumberList\":[\"FY2026.M04\"]}");
                SaveServiceHelper.save(new DynamicObject[]{r});
                if (r.getString("members").contains("A0101")) {
                    hash = r.getLong("dimhash");
                }
            }
        }
        List<PredModel> both = svc.queryDataByDimHash(fx.modelId(), hash, null, null, canvas, 5);
        assertEquals(2, both.size());
        PredModel prev = svc.queryPrevData(fx.modelId(), hash, null, null, canvas);
        // queryPrevData is expected to return the first record's value, not the second's.
        assertEquals(Arrays.asList((double) (first % 100)), prev.getPredDataList());
        // With a random value in the third argument and no canvas, no previous data is found.
        assertNull(svc.queryPrevData(fx.modelId(), hash, DB.genGlobalLongId(), null, null));

        long third = create(fx, canvas, "t", "A0101", "A0102");
        // updatePredict refuses an initial record. It succeeds once the record is DOING and moves
        // it to predicting, and a second call fails because the record is no longer DOING.
        assertFalse(svc.updatePredict(third));
        svc.updateStatus(third, ForecastConstants.Status.DOING);
        assertTrue(svc.updatePredict(third));
        assertTrue(svc.isPredict(third));
        assertFalse(svc.updatePredict(third));
        // Cancelling counts both results as complete with reason "cancel" and leaves the record in
        // status "4".
        svc.cancel(third);
        assertEquals(2, PredictResultService.getInstance().queryCompleteCount(third));
        for (DynamicObject r : results(third)) {
            assertEquals("cancel", r.getString("reason"));
        }
        assertEquals("4", svc.load(third).getStatus());
    }

    /**
     * Creates a record on the given canvas with one target per account. Each target's number is
     * the JSON of the first-leaf cell with that account, its data unit is "0", and it uses the
     * entity view. With no accounts, the record has no targets.
     */
    static long create(ModelFixture fx, long canvas, String target, String... accounts) {
        List<PredTarget> targets = new ArrayList<>();
        for (String account : accounts) {
            Map<String, String> cell = new HashMap<>(fx.firstLeaves());
            cell.put("Account", account);
            PredTarget t = new PredTarget();
            t.setNumber(JSON.toJSONString(cell));
            t.setName(account);
            t.setDataUnit("0");
            t.setDimView("{\"Entity\":" + fx.entityViewId() + "}");
            targets.add(t);
        }
        return PredictRecordService.getInstance().create(fx.modelId(), fx.datasetId(), null, null, canvas, 0L, "",
                target, "f", "arima", "FY2026.M04", "FY2026.M05", 3, targets, false, "f", 3);
    }

    /**
     * Loads every result row of a record with the fields these tests read or modify.
     */
    static DynamicObject[] results(long recordId) {
        return BusinessDataServiceHelper.load(PredictResultService.ENTITY_NAME,
                "id,recordid,name,dimhash,members,status,reason,resultdata",
                new QFilter("recordid", "=", recordId).toArray());
    }
}
