/*
 * Checks AdjustSubmitOp.submit and AdjustUnSubmitOp.unSubmit against the cube: which detail rows
 * write occupation, the submit value kept on each row, and the errors for wrong states or mixed
 * bills. The static helpers are shared with AdjustBillValidatorTest. params writes control
 * parameters to the database, and member and bill build and save fixture data. saveCell and cell
 * write and read the single cube cell for E0101, an account, FY2026.M01 and AT01.
 */
package kd.epm.eb.business.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J1 AdjustSubmitOp.submit and J2 AdjustUnSubmitOp.unSubmit: reduce-bill occupation in the cube. */
class AdjustSubmitOpTest {

    /**
     * Adjust-node parameters whose adjust_small member is AT01, the same audit-trail member that
     * cellKey writes and reads.
     */
    static final String AT01 = "{\"adjust_small\":{\"number\":\"AT01\"}}";

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** Control parameters: reduce bills on/off, and the params of the adjust node (adjust_small etc.). */
    static void params(ModelFixture f, boolean reduce, String adjustCode, String adjustParams) {
        // For each node, inserts a tree row with the node code and a settings row linking the
        // fixture model to it with the node's JSON. The two nodes are budget_control, carrying the
        // reduce_adjust switch, and the adjust node named by adjustCode.
        String sql = "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)";
        String[][] nodes = {{"budget_control", "{\"reduce_adjust\":" + reduce + "}"}, {adjustCode, adjustParams}};
        for (String[] node : nodes) {
            long id = DB.genGlobalLongId();
            DB.execute(BgBaseConstant.epm, "insert into t_eb_param_tree (fid, fcode) values (?, ?)", id, node[0]);
            DB.execute(BgBaseConstant.epm, sql, DB.genGlobalLongId(), f.modelId(), id, node[1]);
        }
    }

    static DynamicObject member(ModelFixture f, String dim, String number) {
        // Account members are also given the fixture's dataset and saved, so every account used by
        // bill belongs to the dataset that cell and saveCell query.
        DynamicObject m = BusinessDataServiceHelper.loadSingle(f.memberId(dim, number),
                f.cache().getDimension(dim).getMemberModel());
        if ("Account".equals(dim)) {
            m.set("dataset", f.datasetId());
            SaveServiceHelper.save(new DynamicObject[]{m});
        }
        return m;
    }

    /** A saved bgm_adjustbill; rows are "entity,account,period,adjustdata". */
    static DynamicObject bill(ModelFixture f, String billNo, String status, String billType, String... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bgm_adjustbill");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("billtype", billType);
        bill.set("model", BusinessDataServiceHelper.loadSingle(f.modelId(), "epm_model"));
        // Header members are fixed for every bill, so bills differ only in number, status, type
        // and rows.
        String[][] head = {{"version", "Version", "V01"}, {"datatype", "DataType", "Budget"},
                {"currency", "Currency", "CNY"}, {"changetype", "ChangeType", "CurrentPeriod"}};
        for (String[] h : head) {
            bill.set(h[0], member(f, h[1], h[2]));
        }
        for (String row : rows) {
            String[] r = row.split(",");
            DynamicObject entry = bill.getDynamicObjectCollection("adjdetailentity").addNew();
            entry.set("entity", member(f, "Entity", r[0]));
            entry.set("account", member(f, "Account", r[1]));
            entry.set("budgetperiod", member(f, "BudgetPeriod", r[2]));
            // The metric is always Money, so rows differ only in entity, account, period and
            // amount.
            entry.set("metric", member(f, "Metric", "Money"));
            entry.set("adjustdata", new BigDecimal(r[3]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static Map<String, String> cellKey(ModelFixture f, String account) {
        // Starts from one leaf per dimension, then overrides Account and AuditTrail, so cell and
        // saveCell address the same cell.
        Map<String, String> m = new LinkedHashMap<>(f.firstLeaves());
        m.put("Account", account);
        m.put("AuditTrail", "AT01");
        return m;
    }

    /** Value of E0101 / account / FY2026.M01 / AT01, null when the cube has no such cell. */
    static String cell(ModelFixture f, String account) {
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        cellKey(f, account).forEach((k, v) -> filter.put(k, new HashSet<>(Collections.singleton(v))));
        List<BGCell> cells = OlapManager.getInstance().queryList(new QueryRequest(f.modelId(), f.datasetId(), filter));
        // Strips scale so a stored 60.00 compares as "60"; null tells an empty cell apart from a
        // zero.
        return cells.isEmpty() ? null : new BigDecimal(cells.get(0).getValue().toString()).stripTrailingZeros().toPlainString();
    }

    private static void saveCell(ModelFixture f, String account, String value) {
        SaveRequest request = new SaveRequest();
        request.setModelId(f.modelId());
        request.setDatasetId(f.datasetId());
        request.setDatas(Collections.singletonList(new BGCell(cellKey(f, account), new BigDecimal(value))));
        OlapManager.getInstance().saveList(request);
    }

    private static String submitValue(DynamicObject bill, int row) {
        BigDecimal v = bill.getDynamicObjectCollection("adjdetailentity").get(row).getBigDecimal("submitvalue");
        // A row never given a submit value reads as "0", the same as a cleared one.
        return v == null ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String error(Runnable r) {
        return assertThrows(KDBizException.class, r::run).getMessage();
    }

    @Test
    void submitOccupiesReduceRowsOnEbModel() {
        ModelFixture f = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        // Seeds A0101 with 100, so occupation can be seen as a decrease.
        saveCell(f, "A0101", "100");
        DynamicObject b1 = bill(f, "ADJ-1", "A", "1", "E0101,A0101,FY2026.M01,-40", "E0101,A0102,FY2026.M01,30");
        DynamicObject b2 = bill(f, "ADJ-2", "B", null, "E0101,A0102,FY2026.M01,-10");

        AdjustSubmitOp.get().submit(new DynamicObject[]{b1, b2});

        // Only reduce rows occupy: 100 - 40 = 60 on A0101, and b2's -10 on A0102, while b1's +30
        // row writes nothing and keeps submit value 0.
        assertEquals("60", cell(f, "A0101"));
        assertEquals("-10", cell(f, "A0102"));
        assertEquals(Arrays.asList("-40", "0", "-10"), Arrays.asList(submitValue(b1, 0), submitValue(b1, 1), submitValue(b2, 0)));
        // saved with its submit values, a bill submitted again occupies nothing more
        SaveServiceHelper.save(new DynamicObject[]{b1, b2});
        // b1 was saved holding submit value -40, so submitting it again leaves A0101 at 60.
        AdjustSubmitOp.get().submit(new DynamicObject[]{b1});
        assertEquals("60", cell(f, "A0101"));
        DynamicObject empty = bill(f, "ADJ-3", "A", "1");
        assertEquals("调整、调剂单分录不允许为空", error(() -> AdjustSubmitOp.get().submit(new DynamicObject[]{empty})));
    }

    @Test
    void submitChecksAndSkips() {
        ModelFixture f = ModelFixture.create();
        ModelFixture other = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        params(other, false, "eb_adjust", AT01);
        DynamicObject audited = bill(f, "ADJ-C", "C", "1", "E0101,A0101,FY2026.M01,-5");
        assertTrue(error(() -> AdjustSubmitOp.get().submit(new DynamicObject[]{audited})).contains("不是保存或者提交状态"));
        DynamicObject mine = bill(f, "ADJ-M", "A", "1", "E0101,A0101,FY2026.M01,-5");
        DynamicObject foreign = bill(other, "ADJ-O", "A", "1", "E0101,A0101,FY2026.M01,-5");
        assertTrue(error(() -> AdjustSubmitOp.get().submit(new DynamicObject[]{mine, foreign})).contains("不同体系"));

        // the reduce-bill control off: nothing is occupied
        AdjustSubmitOp.get().submit(new DynamicObject[]{foreign});
        assertEquals("0", submitValue(foreign, 0));
        assertNull(cell(other, "A0101"));
    }

    @Test
    void submitOnOverallModelOccupiesEveryRow() {
        ModelFixture f = ModelFixture.create("7");
        params(f, true, "bgm_adjust", AT01);
        DynamicObject b = bill(f, "ADJ-G", "A", "1", "E0101,A0101,FY2026.M01,-40", "E0101,A0102,FY2026.M01,30");
        AdjustSubmitOp.get().submit(new DynamicObject[]{b});
        // Under this fixture and the bgm_adjust node, both rows write their full amount, the +30
        // row included, and each keeps it as submit value.
        assertEquals("-40", cell(f, "A0101"));
        assertEquals("30", cell(f, "A0102"));
        assertEquals("30", submitValue(b, 1));
    }

    @Test
    void unSubmitReversesOccupationAndClearsSubmitValues() {
        ModelFixture f = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        saveCell(f, "A0101", "100");
        DynamicObject b1 = bill(f, "ADJ-1", "A", "1", "E0101,A0101,FY2026.M01,-40", "E0101,A0102,FY2026.M01,30");
        DynamicObject b2 = bill(f, "ADJ-2", "A", "1", "E0101,A0101,FY2026.M01,-15");
        AdjustSubmitOp.get().submit(new DynamicObject[]{b1, b2});
        // Two bills occupy the same cell: 100 - 40 - 15 = 45.
        assertEquals("45", cell(f, "A0101"));
        // Set to B and saved so unSubmit accepts them, since a bill still in status A is refused
        // below.
        b1.set("billstatus", "B");
        b2.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{b1, b2});

        AdjustUnSubmitOp.get().unSubmit(new DynamicObject[]{b1, b2});

        // Withdrawing both bills writes back 40 + 15, returning the cell to 100.
        assertEquals("100", cell(f, "A0101"));
        // loaded again, the withdrawn bills hold no submit value, and a new submit occupies again
        DynamicObject again = BusinessDataServiceHelper.loadSingle(b1.getPkValue(), "bgm_adjustbill");
        DynamicObject again2 = BusinessDataServiceHelper.loadSingle(b2.getPkValue(), "bgm_adjustbill");
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(submitValue(again, 0), submitValue(again, 1), submitValue(again2, 0)));
        AdjustSubmitOp.get().submit(new DynamicObject[]{again});
        // The reloaded bill has no submit value, so it occupies its 40 again: 100 - 40 = 60.
        assertEquals("60", cell(f, "A0101"));
        DynamicObject saved = bill(f, "ADJ-3", "A", "1", "E0101,A0101,FY2026.M01,-1");
        assertTrue(error(() -> AdjustUnSubmitOp.get().unSubmit(new DynamicObject[]{saved})).contains("不是提交状态"));
        DynamicObject adjust = bill(f, "ADJ-4", "B", "1", "E0101,A0101,FY2026.M01,-1");
        DynamicObject transfer = bill(f, "ADJ-5", "B", "2", "E0101,A0101,FY2026.M01,-1");
        // A bill of type 1 and one of type 2 cannot be withdrawn together; the message mentions
        // 调剂单.
        assertTrue(error(() -> AdjustUnSubmitOp.get().unSubmit(new DynamicObject[]{adjust, transfer})).contains("调剂单"));
    }
}
