/*
 * Runs PredictTask on a background thread against a record whose progress is measured by completed
 * result rows. The main thread polls the task's progress and then sets the record to success so
 * the task can finish. A second run checks that a record with no results ends at full progress.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.concurrent.*;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

class PredictTaskTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D3: the task reports done/all results while the record runs and ends with success once it completes */
    @Test
    void reportsProgressUntilRecordCompletes() throws Exception {
        ModelFixture fx = ModelFixture.create();
        long id = PredictRecordServiceTest.create(fx, DB.genGlobalLongId(), "t", "A0101", "A0102");
        // Marks one of the two results as done (status 3), so the expected progress is 1 of 2,
        // which is 50.
        DynamicObject done = PredictRecordServiceTest.results(id)[0];
        done.set("status", "3");
        SaveServiceHelper.save(new DynamicObject[]{done});
        // The request context is captured here and set again inside the async lambda, because
        // execute runs on a pool thread that does not have it.
        RequestContext ctx = RequestContext.get();
        PredictTask task = new PredictTask();
        CompletableFuture<Void> run = CompletableFuture.runAsync(() -> {
            RequestContext.set(ctx);
            task.execute(ctx, Collections.singletonMap("recordId", (Object) id));
        });
        // Polls for up to five seconds until the task reports 50, without failing early.
        long until = System.currentTimeMillis() + 5000;
        while (task.getProgress() != 50 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(50, task.getProgress());
        // Setting the record to SUCCESS lets execute return; run.get then waits up to ten seconds
        // for that.
        PredictRecordService.getInstance().updateStatus(id, ForecastConstants.Status.SUCCESS);
        run.get(10, TimeUnit.SECONDS);
        assertEquals("success", task.getCustomData().get("status"));
        assertTrue(task.getProgressList().get(1).getDesc().contains("1/2"));

        // Called with no accounts, the record has no results. A FAIL status still yields progress
        // 100 and "success" custom status.
        long empty = PredictRecordServiceTest.create(fx, DB.genGlobalLongId(), "t");
        PredictRecordService.getInstance().updateStatus(empty, ForecastConstants.Status.FAIL);
        PredictTask none = new PredictTask();
        none.execute(ctx, Collections.singletonMap("recordId", (Object) empty));
        assertEquals(100, none.getProgress());
        assertEquals("success", none.getCustomData().get("status"));
    }
}
