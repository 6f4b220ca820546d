/*
 * Tests PredictDataService turning forecast series into change members and then writing them into
 * a canvas box's sandbox. It reuses SliderDataServiceTest helpers to store a rule, save base
 * cells, create a box and read cells back from the base or the sandbox. pred builds each forecast
 * series on the fixture's first-leaf members, with the period list standing in for BudgetPeriod.
 * tearDown drops the model cache context after the test.
 */
package kd.epm.eb.business.analysiscanvas.query;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.*;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.*;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

public class PredictDataServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** J6: forecast series become change members (value x unit, null and rule cells skipped, text metric / parent cut)
     *  and go to the sandbox, where the stored rule M02 = M01 + 1 on A0101 follows them */
    @Test
    void turnsForecastIntoSandboxChanges() {
        ModelFixture fx = ModelFixture.create("7");
        // Stores the rule whose left side is A0101 at FY2026.M02, so that cell is a rule cell.
        SliderDataServiceTest.rule(fx, "BudgetPeriod", "([BudgetPeriod].[FY2026.M02],[Account].[A0101])", "MBR:[L]=MBR:[k1]+1",
                "BudgetPeriod", "FY2026.M01");
        SliderDataServiceTest.saveCells(fx, "A0101", "7");
        AnalysisCanvasBox box = SliderDataServiceTest.box();
        PredictDataService svc = new PredictDataService(box, null);
        // Worked numbers: for A0101 (unit 1000), M01 gives 0.2 × 1000 = 200, while M02 is the rule
        // cell and is skipped. For A0102 (unit 1), the null at M01 is skipped and M02 gives 3.0 ×
        // 1 = 3. The Text metric series and the parent A01 series add nothing. That leaves two
        // changes summing to 203.
        List<PredModel> preds = Arrays.asList(
                pred(fx, "A0101", "Money", "1000", new String[]{"FY2026.M01", "FY2026.M02"}, 0.2, 2.0),
                pred(fx, "A0102", "Money", "1", new String[]{"FY2026.M01", "FY2026.M02"}, null, 3.0),
                pred(fx, "A0102", "Text", "1", new String[]{"FY2026.M03"}, 9.0),
                pred(fx, "A01", "Money", "1", new String[]{"FY2026.M03"}, 8.0));
        List<Map<String, Object>> changes = svc.buildChangeMember(fx.modelId(), fx.datasetId(), preds);
        assertEquals(2, changes.size());
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> c : changes) {
            assertTrue(c.get("Account").equals("A0101") || c.get("Account").equals("A0102"));
            assertEquals("Money", c.get("Metric"));
            sum = sum.add(new BigDecimal(c.get("_v").toString()));
        }
        // compareTo ignores scale, so 203 and 203.0 compare equal.
        assertEquals(0, new BigDecimal("203").compareTo(sum));

        // The changes are wrapped in a PredictModel on a custom item, because processChangeMember
        // reads them from the item's configuration.
        PredictModel model = new PredictModel();
        model.setModel(String.valueOf(fx.modelId()));
        model.setDataset(String.valueOf(fx.datasetId()));
        model.setChangeMembers(changes);
        CustomItem item = new CustomItem();
        item.setId("10000");
        item.setC(new JSONObject().fluentPut("predictModel", model));
        svc.processChangeMember(Collections.singletonList(item), null, new java.util.HashMap<>());
        // The sandbox holds 200 at A0101's first-leaf period, and the rule gives M02 = 200 + 1 =
        // 201.
        assertEquals(new BigDecimal("200"), SliderDataServiceTest.value(fx, box, "A0101"));
        assertEquals(new BigDecimal("201"), SliderDataServiceTest.value(fx, box, "A0101", "BudgetPeriod", "FY2026.M02"));
        // A null box reads base data, which keeps the saved 7.
        assertEquals(new BigDecimal("7"), SliderDataServiceTest.value(fx, null, "A0101"));
    }

    /**
     * Members follow the fixture's first-leaf order, minus BudgetPeriod, with Account and Metric
     * replaced. The values are varargs so that a null element can mark a missing forecast point.
     */
    public static PredModel pred(ModelFixture fx, String account, String metric, String unit, String[] periods,
                                 Double... values) {
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, String> e : fx.firstLeaves().entrySet()) {
            if (!"BudgetPeriod".equals(e.getKey())) {
                members.add("Account".equals(e.getKey()) ? account : "Metric".equals(e.getKey()) ? metric : e.getValue());
            }
        }
        PredModel p = new PredModel();
        p.setMembers(members);
        p.setPredIndexNumberList(Arrays.asList(periods));
        p.setPredDataList(Arrays.asList(values));
        p.setDataUnit(unit);
        return p;
    }
}
