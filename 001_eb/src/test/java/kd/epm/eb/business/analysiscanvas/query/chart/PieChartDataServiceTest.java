/*
 * Tests the pie and gauge chart services, the gauge's split configs included, against a fixture
 * holding A0101 = 100 and A0102 = 50. run performs the build–query–process sequence on base data
 * with Entity fixed to E0101. chart assembles a ChartModel JSON from the fixture base, the chart
 * type, an optional drill member and series configs. config puts one Account series member, at a
 * given scope, on the fixture's other first leaves. tearDown drops the model cache context after
 * the test.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.*;
import java.math.BigDecimal;
import java.util.*;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.*;
import kd.epm.eb.business.analysiscanvas.query.*;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

class PieChartDataServiceTest {

    /**
     * Shared by every run, so each chart is read at Entity E0101.
     */
    private final List<CustomItem> filters = Collections.singletonList(SliderDataServiceTest.selector("Entity", "E0101"));

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** J7: pie and gauge build one series per series member with its cell value; drill-down takes the direct children;
     *  the gauge's split configs get their cell values; a member that does not exist is reported on the item */
    @Test
    void buildsSeriesValues() {
        ModelFixture fx = ModelFixture.create();
        SliderDataServiceTest.saveCells(fx, "A0101", "100", "A0102", "50");
        AnalysisCanvasBox box = SliderDataServiceTest.box();

        // With scope 20, the single A01 member is expected to yield two series, A0101 then A0102.
        CustomItem pie = chart(fx, "pie", null, config(fx, "A01", 20));
        CustomItem bad = chart(fx, "pie", null, config(fx, "A09", 10));
        // The bad item runs alongside pie, and its failure does not stop pie from getting its
        // series.
        run(new PieChartDataService(box, null), pie, bad);
        assertFalse(bad.isSuccess());
        assertTrue(bad.getMsg().contains("A09") || bad.getMsg().contains("Account"), bad.getMsg());
        List<ChartSerialModel> sers = ModelHelper.getModel(pie, ChartModel.class).getSerVals();
        assertEquals(2, sers.size());
        ChartAxisModel first = sers.get(0).getAxisList().get(0);
        assertEquals("A0101", first.getNum());
        assertEquals("pie", sers.get(0).getType());
        assertTrue(first.getLeaf());
        assertEquals("1", first.getDt());
        assertEquals(0, new BigDecimal("100").compareTo(new BigDecimal(first.getValue().toString())));
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(sers.get(1).getAxisList().get(0).getValue().toString())));

        // With drill member A01, the Account config yields A01's two direct children.
        CustomItem drill = chart(fx, "pie", "A01", config(fx, "Account", 10));
        run(new PieChartDataService(box, null), drill);
        assertEquals(2, ModelHelper.getModel(drill, ChartModel.class).getSerVals().size());

        CustomItem gauge = chart(fx, "gauge", null, config(fx, "A0101", 10), config(fx, "A0102", 10));
        JSONObject split = SliderDataServiceTest.base(fx);
        // The split config reuses the model base and targets the A0102 cell.
        split.put("mems", SliderDataServiceTest.cell(fx, "Account", "A0102"));
        gauge.getC().put(ModelHelper.KEY_SPLIT_CONFIGS, new JSONArray(Collections.singletonList(split)));
        // Only the gauge gets a split service; pie gets null.
        ISplitDataService splitSvc = ISplitDataService.getInstance(box, gauge);
        assertTrue(splitSvc instanceof GaugeChartDataService);
        assertNull(ISplitDataService.getInstance(box, pie));
        // Split queries go into their own dto list, built before the regular run and queried
        // against the box's sandbox afterwards.
        List<QueryDto> dtos = new ArrayList<>();
        splitSvc.buildSplitQueryDim(gauge, dtos);
        run((IDataService) splitSvc, gauge);
        QueryService.getInstance().querySandboxData(box, dtos, null);
        splitSvc.processQuerySplitResult(gauge, dtos);
        SplitConfig sc = ModelHelper.getSplitConfigs(gauge).get(0);
        // No change was written to the box, so the split value is the saved 50 of A0102.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(sc.getValue().toString())));
        sers = ModelHelper.getModel(gauge, ChartModel.class).getSerVals();
        assertEquals(2, sers.size());
        assertEquals("A0102", sers.get(1).getAxisList().get(0).getNum());
    }

    /**
     * Builds, queries base data, then processes, all with the shared Entity filter.
     */
    private void run(IDataService svc, CustomItem... items) {
        List<CustomItem> list = java.util.Arrays.asList(items);
        List<QueryDto> dtos = new ArrayList<>();
        svc.buildQueryDim(list, filters, dtos, OptType.INIT, new JSONObject());
        QueryService.getInstance().queryBaseData(dtos, null);
        svc.processQueryResult(list, filters, dtos, OptType.INIT, new JSONObject());
    }

    /**
     * Account is the series dimension, so dims skips it to avoid setting Account twice.
     */
    private static JSONObject config(ModelFixture fx, String account, int scope) {
        JSONObject c = new JSONObject();
        c.put("serDim", "Account");
        c.put("serMems", Collections.singletonList(new JSONObject().fluentPut("num", account).fluentPut("scope", scope)));
        c.put("dims", SliderDataServiceTest.dims(fx, "Account"));
        return c;
    }

    private static CustomItem chart(ModelFixture fx, String type, String drill, JSONObject... configs) {
        JSONObject m = SliderDataServiceTest.base(fx);
        m.put("type", type);
        m.put("drillMem", drill);
        // The configs go in as a list, so a gauge can carry several series configs.
        m.put("chartConfig", java.util.Arrays.asList(configs));
        CustomItem item = new CustomItem();
        item.setId("chart-" + type);
        item.setC(new JSONObject().fluentPut(ModelHelper.getModelKey(ChartModel.class), m));
        return item;
    }
}
