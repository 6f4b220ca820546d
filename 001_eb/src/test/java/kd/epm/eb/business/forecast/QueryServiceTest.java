/*
 * Checks QueryService reading current cube values for forecast rows, either from the base cube or
 * from a canvas box's sandbox, and scaling each value by a data unit. A second test checks the
 * record service's side-by-side predicted, current and difference data for one result row.
 */
package kd.epm.eb.business.forecast;

import static org.junit.jupiter.api.Assertions.*;
import static kd.epm.eb.business.analysiscanvas.query.PredictDataServiceTest.pred;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.query.SliderDataServiceTest;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import org.junit.jupiter.api.*;

class QueryServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** D4: current cells of the forecast rows from the base cube or the sandbox, divided by the data unit */
    @Test
    void readsCurrentDataForForecastRows() {
        ModelFixture fx = ModelFixture.create();
        // Base values are A0101 = 1500 and A0102 = 20.
        SliderDataServiceTest.saveCells(fx, "A0101", "1500", "A0102", "20");
        // Each dimension is queried at its first leaf only, except Account, which asks for both
        // A0101 and A0102.
        Map<String, Set<String>> queryDim = new HashMap<>();
        for (Map.Entry<String, String> e : fx.firstLeaves().entrySet()) {
            queryDim.put(e.getKey(), new HashSet<>(Collections.singleton(e.getValue())));
        }
        queryDim.put("Account", new HashSet<>(Arrays.asList("A0101", "A0102")));
        Map<String, Long> views = Collections.singletonMap("Entity", fx.entityViewId());
        QueryService svc = QueryService.getInstance();
        // A null box id reads the base cube; the two accounts give two cells.
        Map<MembersKey, BGCell> base = svc.queryCurrData(fx.modelId(), fx.datasetId(), null, queryDim, views);
        assertEquals(2, base.size());
        List<String> dims = new ArrayList<>(fx.firstLeaves().keySet());
        BigDecimal thousand = new BigDecimal("1000");
        // The value is divided by the data unit: 1500 / 1000 = 1.5000 and 20 / 1000 = 0.0200, both
        // compared with four decimals.
        assertEquals(new BigDecimal("1.5000"), svc.getCellValue(fx.cache(), SliderDataServiceTest.cell(fx, "Account", "A0101"), dims, base, thousand));
        assertEquals(new BigDecimal("0.0200"), svc.getCellValue(fx.cache(), SliderDataServiceTest.cell(fx, "Account", "A0102"), dims, base, thousand));
        // A01 was not queried, so no cell is found and the value is null.
        assertNull(svc.getCellValue(fx.cache(), SliderDataServiceTest.cell(fx, "Account", "A01"), dims, base, thousand));

        AnalysisCanvasBox box = SliderDataServiceTest.box();
        AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(box));
        // Writes a prediction of 80 for A0102 into the box, then reads it back through the box id
        // with a divisor of one.
        WriteService.getInstance().write(fx.modelId(), fx.datasetId(), box.getCanvasId(), box.getId(),
                Collections.singletonList(pred(fx, "A0102", "Money", "1", new String[]{"FY2026.M01"}, 80.0)));
        Map<MembersKey, BGCell> sandbox = svc.queryCurrData(fx.modelId(), fx.datasetId(), box.getId(), queryDim, views);
        // compareTo is used so that the scale of the returned value does not matter.
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) svc.getCellValue(fx.cache(),
                SliderDataServiceTest.cell(fx, "Account", "A0102"), dims, sandbox, BigDecimal.ONE)));
    }

    /** D2 on D4: predicted, current and (pred - curr) / pred per period of one forecast row */
    @Test
    void currentDataAndDifference() {
        ModelFixture fx = ModelFixture.create();
        SliderDataServiceTest.saveCells(fx, "A0101", "150");
        long id = PredictRecordServiceTest.create(fx, DB.genGlobalLongId(), "t", "A0101");
        DynamicObject r = PredictRecordServiceTest.results(id)[0];
        // Two periods: one predicted at 200 and one with no prediction.
        r.set("resultdata", "{\"predDataList\":[200.0,null],\"predIndexNumberList\":[\"FY2026.M01\",\"FY2026.M02\"]}");
        SaveServiceHelper.save(new DynamicObject[]{r});
        JSONObject res = PredictRecordService.getInstance().queryCurrDataAndDiff(id, r.getLong("dimhash"));
        assertEquals(Arrays.asList("200.0", null), res.getJSONArray("predData"));
        assertEquals(0, new BigDecimal("150").compareTo(new BigDecimal(res.getJSONArray("currData").getString(0))));
        // The difference is (pred - curr) / pred. For the first period that is (200 - 150) / 200 =
        // 0.2500, and the null prediction in the second period gives a null difference.
        assertEquals(new BigDecimal("0.2500"), new BigDecimal(res.getJSONArray("diffData").getString(0)));
        assertNull(res.getJSONArray("diffData").get(1));
    }
}
