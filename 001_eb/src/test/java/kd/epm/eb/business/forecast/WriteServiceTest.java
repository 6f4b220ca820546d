/*
 * Checks WriteService writing forecast values back to the cube. Without a canvas, values go to the
 * base cube, where a stored rule derives another cell from them. With a canvas box, values go to
 * the box's sandbox and to its "10000" card, which clearSandboxPredData then empties.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.*;
import static kd.epm.eb.business.analysiscanvas.query.PredictDataServiceTest.pred;

import java.math.BigDecimal;
import java.util.*;
import kd.bos.db.DB;
import kd.epm.eb.business.analysiscanvas.*;
import kd.epm.eb.business.analysiscanvas.entity.*;
import kd.epm.eb.business.analysiscanvas.query.SliderDataServiceTest;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.*;

class WriteServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D5: without a canvas the forecast goes to the base cube, where the stored rule A0102/USD = A0101 * 2 follows it;
     *  with one, to the sandbox and the "10000" card */
    @Test
    void writesForecastsBack() {
        ModelFixture fx = ModelFixture.create("7");
        // The rule sets A0102 in USD to twice A0101, using the CNY currency as the source.
        SliderDataServiceTest.rule(fx, "Account", "([Account].[A0102],[Currency].[USD])", "MBR:[L]=MBR:[k1]*2",
                "Account", "A0101", "Currency", "CNY");
        SliderDataServiceTest.saveCells(fx, "A0101", "7", "A0102", "8");
        Map<String, String> usd = SliderDataServiceTest.cell(fx, "Account", "A0102");
        usd.put("Currency", "USD");
        // Gives the USD A0102 cell a starting value of 5, so the later 90 comes from the rule and
        // not from this save.
        OlapManager.getInstance().saveList(new SaveRequest(fx.modelId(), fx.datasetId(),
                Collections.singletonList(new BGCell(usd, new BigDecimal("5")))));
        String[] m1 = {"FY2026.M01"};
        // A0101 is written as 4.5 with unit "10", which stores 45. The A0102 prediction is Text
        // and leaves the stored 8 unchanged. The rule then sets USD A0102 to 45 * 2 = 90.
        WriteService.getInstance().write(fx.modelId(), fx.datasetId(), null, null, Arrays.asList(
                pred(fx, "A0101", "Money", "10", m1, 4.5), pred(fx, "A0102", "Text", "1", m1, 4.0)));
        assertEquals(new BigDecimal("45"), SliderDataServiceTest.value(fx, null, "A0101"));
        assertEquals(new BigDecimal("8"), SliderDataServiceTest.value(fx, null, "A0102"));
        assertEquals(new BigDecimal("90"), SliderDataServiceTest.value(fx, null, "A0102", "Currency", "USD"));

        AnalysisCanvasBox box = SliderDataServiceTest.box();
        AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(box));
        // With unit "1", the sandbox gets 40 and 50, while the base A0101 keeps its 45.
        WriteService.getInstance().write(fx.modelId(), fx.datasetId(), box.getCanvasId(), box.getId(), Arrays.asList(
                pred(fx, "A0101", "Money", "1", m1, 40.0), pred(fx, "A0102", "Money", "1", m1, 50.0)));
        assertEquals(new BigDecimal("40"), SliderDataServiceTest.value(fx, box, "A0101"));
        assertEquals(new BigDecimal("50"), SliderDataServiceTest.value(fx, box, "A0102"));
        assertEquals(new BigDecimal("45"), SliderDataServiceTest.value(fx, null, "A0101"));
        AnalysisCanvasBoxData card = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(box.getId(), Collections.singletonList("10000")).get("10000");
        assertTrue(card.getData().contains("A0102"));

        // After clearing, the card's data is the empty JSON object.
        WriteService.getInstance().clearSandboxPredData(box.getCanvasId(), box.getId());
        card = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(box.getId(), Collections.singletonList("10000")).get("10000");
        assertEquals("{}", card.getData());
    }
}
