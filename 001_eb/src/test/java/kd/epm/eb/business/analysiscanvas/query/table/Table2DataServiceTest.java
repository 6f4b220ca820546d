/*
 * Tests Table2DataService across INIT, EXPAND and CALC requests on an Account × BudgetPeriod
 * table, plus the change path that writes edited cells into a box's sandbox. run creates a new
 * service each time and reads sandbox data, so edits written to the box show up in later runs. The
 * fixture holds A0101 = 100 and 130 in M01 and M02, and A0102 = 50 in M01, with a stored rule
 * tripling A0102 from M01 into M02. tearDown drops the model cache context after the test.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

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
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import org.junit.jupiter.api.*;

class Table2DataServiceTest {

    /**
     * Every run and the change step use Entity E0101.
     */
    private final List<CustomItem> filters = Collections.singletonList(SliderDataServiceTest.selector("Entity", "E0101"));

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** J8: INIT builds rows and columns, EXPAND with a FuncColEnum type adds a function column, else expands a row,
     *  any other operation recalculates (after the stored rule A0102.M02 = A0102.M01 * 3 followed a change);
     *  an unknown column is reported on the item */
    @Test
    void routesEachRequestToItsTableService() {
        ModelFixture fx = ModelFixture.create();
        SliderDataServiceTest.rule(fx, "BudgetPeriod", "([Account].[A0102],[BudgetPeriod].[FY2026.M02])", "MBR:[L]=MBR:[k1]*3",
                "Account", "A0102", "BudgetPeriod", "FY2026.M01");
        // A0102 at M02 is never saved; only the rule fills it later.
        List<BGCell> cells = new ArrayList<>();
        cells.add(cell(fx, "A0101", "FY2026.M01", "100"));
        cells.add(cell(fx, "A0101", "FY2026.M02", "130"));
        cells.add(cell(fx, "A0102", "FY2026.M01", "50"));
        OlapManager.getInstance().saveList(new SaveRequest(fx.modelId(), fx.datasetId(), cells));
        AnalysisCanvasBox box = SliderDataServiceTest.box();
        CustomItem item = tableItem(fx);

        run(box, item, OptType.INIT, new JSONObject());
        TableModel t = ModelHelper.getModel(item, TableModel.class);
        // The A01 row member at scope 30 gives three rows: A01 first (cell type 0), then its
        // leaves (cell type 1).
        assertEquals(3, t.getRows().size());
        assertEquals(2, t.getCols().size());
        assertEquals(0, new BigDecimal("130").compareTo(num(t.getRows().get(1), "FY2026.M02")));
        assertEquals(Integer.valueOf(0), t.getRows().get(0).getCts().get("FY2026.M01"));
        assertEquals(Integer.valueOf(1), t.getRows().get(1).getCts().get("FY2026.M01"));

        // M2M on column M02 adds a column named M02@M01@M2M. For A0101 it holds 130 − 100 = 30,
        // and for A0102, with M02 empty, 0 − 50 = −50.
        run(box, item, OptType.EXPAND, new JSONObject().fluentPut("type", "M2M").fluentPut("col", "FY2026.M02"));
        t = ModelHelper.getModel(item, TableModel.class);
        TableColModel func = t.getCols().get(2);
        assertEquals("FY2026.M02@FY2026.M01@M2M", func.getNum());
        assertEquals(0, new BigDecimal("30").compareTo(num(t.getRows().get(1), func.getNum())));
        assertEquals(0, new BigDecimal("-50").compareTo(num(t.getRows().get(2), func.getNum())));

        // M04 is not a table column, so this request fails and the message names it.
        run(box, item, OptType.EXPAND, new JSONObject().fluentPut("type", "Y2Y").fluentPut("col", "FY2026.M04"));
        assertFalse(item.isSuccess());
        assertTrue(item.getMsg().contains("FY2026.M04"));

        // Resets the code the failed request left, so the next assertion sees only the row
        // expansion's outcome.
        item.setCode(0);
        // Expanding the leaf A0101 adds no rows.
        run(box, item, OptType.EXPAND, new JSONObject().fluentPut("row", "A0101"));
        assertTrue(item.isSuccess(), item.getMsg());
        assertEquals(3, ModelHelper.getModel(item, TableModel.class).getRows().size());

        t = ModelHelper.getModel(item, TableModel.class);
        // Edits M01 for A0101 and A0102; processChangeMember turns the two edits into change
        // members and writes them into the box's sandbox.
        t.getRows().get(1).setChg(new java.util.HashMap<>(Collections.singletonMap("FY2026.M01", (Object) "400@9")));
        t.getRows().get(2).setChg(new java.util.HashMap<>(Collections.singletonMap("FY2026.M01", (Object) "20@9")));
        ModelHelper.updateModel(item, t);
        new Table2DataService(box, null).processChangeMember(Collections.singletonList(item), filters, new java.util.HashMap<>());
        assertEquals(2, ModelHelper.getModel(item, TableModel.class).getChangeMembers().size());
        // CALC keeps the function column. A0101's M01 is now 400, so the M2M column gives 130 −
        // 400 = −270, and the rule sets A0102's M02 to 20 × 3 = 60.
        run(box, item, OptType.CALC, new JSONObject());
        t = ModelHelper.getModel(item, TableModel.class);
        assertEquals(3, t.getCols().size());
        assertEquals(0, new BigDecimal("400").compareTo(num(t.getRows().get(1), "FY2026.M01")));
        assertEquals(0, new BigDecimal("-270").compareTo(num(t.getRows().get(1), "FY2026.M02@FY2026.M01@M2M")));
        assertEquals(0, new BigDecimal("60").compareTo(num(t.getRows().get(2), "FY2026.M02")));
    }

    /**
     * A new service per run. Because querySandboxData is used here, INIT and EXPAND also read the
     * sandbox.
     */
    private void run(AnalysisCanvasBox box, CustomItem item, OptType opt, JSONObject param) {
        Table2DataService svc = new Table2DataService(box, null);
        List<QueryDto> dtos = new ArrayList<>();
        svc.buildQueryDim(Collections.singletonList(item), filters, dtos, opt, param);
        QueryService.getInstance().querySandboxData(box, dtos, null);
        svc.processQueryResult(Collections.singletonList(item), filters, dtos, opt, param);
    }

    private static BigDecimal num(TableRowModel row, String col) {
        // A missing value becomes the string "null", so new BigDecimal throws instead of returning
        // a number.
        return new BigDecimal(String.valueOf(row.getVals().get(col)));
    }

    private static BGCell cell(ModelFixture fx, String account, String period, String value) {
        // Starts from the first leaves with the account set, then sets the period.
        Map<String, String> m = SliderDataServiceTest.cell(fx, "Account", account);
        m.put("BudgetPeriod", period);
        return new BGCell(m, new BigDecimal(value));
    }

    private static CustomItem tableItem(ModelFixture fx) {
        JSONObject m = SliderDataServiceTest.base(fx);
        m.put("rowDim", "Account");
        // A01 uses scope 30, which the INIT asserts expect to list A01 and its leaves; the two
        // period columns use scope 10.
        m.put("rowMems", mems("A01", 30));
        m.put("colDim", "BudgetPeriod");
        JSONArray cols = mems("FY2026.M01", 10);
        cols.addAll(mems("FY2026.M02", 10));
        m.put("colMems", cols);
        m.put("dims", SliderDataServiceTest.dims(fx, "Account", "BudgetPeriod"));
        CustomItem item = new CustomItem();
        item.setId("table2");
        item.setC(new JSONObject().fluentPut(ModelHelper.getModelKey(TableModel.class), m));
        return item;
    }

    private static JSONArray mems(String num, int scope) {
        JSONArray a = new JSONArray();
        a.add(new JSONObject().fluentPut("num", num).fluentPut("scope", scope));
        return a;
    }
}
