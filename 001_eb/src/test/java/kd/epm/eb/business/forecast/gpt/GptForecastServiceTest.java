/*
 * Exercises the GPT forecast canvas service. It covers one-time creation of the canvas sandbox
 * under a distributed lock, creating and listing boxes, and copying a box's forecast into the base
 * cube. A second test reads stored GPT parameters by action number.
 */
package kd.epm.eb.business.forecast.gpt;

import static org.junit.jupiter.api.Assertions.*;
import static kd.epm.eb.business.analysiscanvas.query.PredictDataServiceTest.pred;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.query.SliderDataServiceTest;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.*;

class GptForecastServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D6: the fixed forecast canvas gets Base + PredV1 once (busy lock refused), new boxes become active and are
     *  synced to the canvas's cubes, and a box's forecast overwrites the base data */
    @Test
    void forecastSandboxCanvas() {
        GptForecastService svc = GptForecastService.getInstance();
        // Removes any existing forecast canvas first, so initialization starts from nothing.
        svc.deleteCanvasSandbox();
        // Holding the same lock key that initialization uses makes initCanvasSandbox fail with a
        // retry message; the finally releases the lock so the real initialization can run.
        DLock busy = DLock.create("bgm/forecast/sandbox/create/777778888899999");
        assertTrue(busy.tryLock());
        try {
            KDBizException e = assertThrows(KDBizException.class, svc::initCanvasSandbox);
            assertEquals("Init canvas sandbox fail. Retry", e.getMessage());
        } finally {
            busy.unlock();
        }
        // Called twice, initialization still leaves only two boxes on the canvas, and the active
        // box is named PredV1.
        svc.initCanvasSandbox();
        svc.initCanvasSandbox();
        Pair<Long, Long> ids = svc.getCanvasAndBoxId();
        assertEquals(2, AnalysisCanvasBoxService.getInstance().loadByCanvas(ids.getLeft()).size());
        long v1 = ids.getRight();
        assertEquals("PredV1", AnalysisCanvasBoxService.getInstance().load(v1).getName());

        ModelFixture fx = ModelFixture.create();
        // Model and dataset ids are resolved from their numbers and must match the fixture's ids.
        long modelId = svc.queryModelId(fx.modelNumber());
        assertEquals(fx.modelId(), modelId);
        long datasetId = svc.queryDatasetId(modelId, fx.datasetNumber());
        assertEquals(fx.datasetId(), datasetId);
        SliderDataServiceTest.saveCells(fx, "A0101", "5", "A0102", "6");
        // Writes 70 for A0101 into the PredV1 box only, leaving the base at 5.
        WriteService.getInstance().write(modelId, datasetId, ids.getLeft(), v1, Arrays.asList(
                pred(fx, "A0101", "Money", "1", new String[]{"FY2026.M01"}, 70.0)));

        // The new box becomes the active box and is named PredV2. getLatestBox lists it ahead of
        // PredV1, and exactly one cube row is created for it.
        Pair<Long, Long> next = svc.createNewBox();
        assertEquals(next.getRight(), svc.getCanvasAndBoxId().getRight());
        assertEquals("PredV2", AnalysisCanvasBoxService.getInstance().load(next.getRight()).getName());
        assertEquals(Arrays.asList(next.getRight(), v1), svc.getLatestBox(2));
        assertEquals(1, QueryServiceHelper.query(AnalysisCubeService.ENTITY, "id",
                new QFilter("boxid", "=", next.getRight()).toArray()).size());

        // After the rewrite, base A0101 holds PredV1's 70, while A0102, which had no forecast,
        // keeps 6.
        svc.rewriteBaseUseBox(1, null);
        assertEquals(new BigDecimal("70"), SliderDataServiceTest.value(fx, null, "A0101"));
        assertEquals(new BigDecimal("6"), SliderDataServiceTest.value(fx, null, "A0102"));
    }

    /** GPT parameters: the JSON stored for the action, empty when none is stored */
    @Test
    void loadsParamOfAction() {
        // Only the request context is needed, because the parameter is stored directly by number.
        ModelFixture.initContext();
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("eb_gpt_param");
        p.set("number", "forecast-t15");
        p.set("param", "{\"temperature\":0.2,\"model\":\"m1\"}");
        SaveServiceHelper.save(new DynamicObject[]{p});
        assertEquals("m1", GptParamService.getInstance().load("forecast-t15").getString("model"));
        // An action with no stored parameter gives an empty map, not null.
        assertEquals(Collections.emptyMap(), GptParamService.getInstance().load("forecast-none"));
    }
}
