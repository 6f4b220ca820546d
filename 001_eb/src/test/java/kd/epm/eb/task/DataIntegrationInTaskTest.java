/*
 * Integration tests for budget data integration: GL balances are imported into a model's cube by a
 * scheduled task or a direct run, cube cells are exported to a table, and bad task parameters are
 * refused. The public static helpers take the ModelFixture as a parameter. glScheme seeds the org,
 * accounts, period, balances, scheme and query condition. Then the task or DataIntegrationStart
 * runs, waitLog polls the integration log, and cells reads the resulting amounts back through
 * OlapManager. Each test gets a new fixture in setUp, and the model cache context is removed after
 * it.
 */
package kd.epm.eb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

public class DataIntegrationInTaskTest {

    /**
     * Built anew before each test; its model number also becomes the suffix of every scheme number
     * the tests create.
     */
    private ModelFixture f;
    private String tag;

    @BeforeEach
    void setUp() {
        f = ModelFixture.create("7");
        tag = f.modelNumber();
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, pass or fail, so the model cache context used with one fixture is
        // gone before the next fixture is created.
        ModelCacheContext.remove();
    }

    /** Runs the scheme synchronously, as a direct execution does; returns its log row. */
    public static DynamicObject runNow(ModelFixture f, long schemeId, boolean delOldData) {
        kd.epm.eb.business.dataintegration.entity.ExecuteCondition cond = new kd.epm.eb.business.dataintegration.entity.ExecuteCondition();
        cond.setModelId(f.modelId());
        cond.setBizModelId(f.busModelId());
        // A fresh global id per run. The log row is fetched by this action id at the end, so only
        // this run's row can match.
        cond.setActionId(kd.bos.db.DB.genGlobalLongId());
        cond.setDelOldData(delOldData);
        cond.setTargetSchemeIds(new LinkedHashSet<>(java.util.Collections.singleton(schemeId)));
        // An empty list rather than null, so no dimension filter narrows the run.
        cond.setFilters(new java.util.ArrayList<>());
        kd.epm.eb.business.dataintegration.DataIntegrationStart start = kd.epm.eb.business.dataintegration.DataIntegrationStart.getInstance(cond);
        // With synchronous execution, run() returns only once the scheme has finished, so the log
        // query below reads a row that is already written.
        start.setAsync(false);
        start.run();
        return QueryServiceHelper.queryOne("eb_integration_log", "id,status,successcount,failcount,deletedatainfo",
                new QFilter("actionid", "=", cond.getActionId()).toArray());
    }

    /** The dataset's accounts (epm_accountmembertree.dataset), as the account members of a real model carry them. */
    public static void accountsInDataset(ModelFixture f) {
        // Each account member of the fixture is loaded, given the fixture's dataset and saved on
        // its own.
        for (long id : f.members("Account").values()) {
            DynamicObject acc = BusinessDataServiceHelper.loadSingle(id, "epm_accountmembertree");
            acc.set("dataset", f.datasetId());
            SaveServiceHelper.save(new DynamicObject[]{acc});
        }
    }

    /**
     * Builds and saves one entity from alternating property-name/value arguments; for example
     * save("bos_org", "number", "E0101") sets number to E0101. An odd count fails at pairs[i + 1],
     * and a non-String name fails the cast. The saved object is returned so callers can pass it as
     * a reference or read its id.
     */
    static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** GL balances E0101/A0101 = 80 + 20 (two rows), E0101/A0102 = 15, mapped to FY2026.M02 / V01 / Actual / AT01. */
    /** Fixed members of the scheme's dimension map; Entity and Account come from the GL org and account. */
    public static String[][] maps() {
        // Each row is target dimension, source field and fixed member number. In every row exactly
        // one of the last two is set: the source for Entity and Account, a fixed member for the
        // rest.
        return new String[][]{{"Entity", "org-preset", null}, {"Account", "account-preset", null},
                {"BudgetPeriod", null, "FY2026.M02"}, {"Currency", null, "CNY"}, {"Version", null, "V01"},
                {"DataType", null, "Actual"}, {"ChangeType", null, "CurrentPeriod"}, {"AuditTrail", null, "AT01"},
                {"Metric", null, "Money"}, {"InternalCompany", null, "ICNone"}, {"Project", null, "PJNone"}};
    }

    private DynamicObject glScheme(String number, boolean schedule) {
        return glScheme(f, number, schedule, maps());
    }

    public static DynamicObject glScheme(ModelFixture f, String number, boolean schedule, String[][] maps) {
        // Puts the fixture's account members into its dataset before any GL data or scheme is
        // created.
        accountsInDataset(f);
        String tag = f.modelNumber();
        DynamicObject org = save("bos_org", "number", "E0101");
        DynamicObject acc1 = save("bd_accountview", "number", "A0101", "dc", 1);
        DynamicObject acc2 = save("bd_accountview", "number", "A0102", "dc", 1);
        // The period type number carries the model number, and the scheme's calculateperiodtype
        // below refers to this type's id.
        DynamicObject pType = save("bd_period_type", "number", "PT" + tag);
        DynamicObject period = save("bd_period", "number", "202602", "periodtype", pType.getLong("id"),
                "enddate", java.sql.Date.valueOf("2026-02-28"));
        // Two balance rows for E0101/A0101 (80 and 20) map to the same target cell, so the cube is
        // expected to hold their sum, 100. A0102 has a single row of 15.
        save("gl_balance", "org", org, "account", acc1, "period", period, "endlocal", new BigDecimal("80"));
        save("gl_balance", "org", org, "account", acc1, "period", period, "endlocal", new BigDecimal("20"));
        save("gl_balance", "org", org, "account", acc2, "period", period, "endlocal", new BigDecimal("15"));

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_integration");
        // Set as alternating name/value pairs, as in save(), but the scheme is saved only after
        // its entries are added below.
        Object[] props = {"number", number, "name", number, "type", "input", "status", true, "schemetype", "2",
                "calculateperiodtype", pType.getLong("id"), "modelid", BusinessDataServiceHelper.loadSingle(f.modelId(), "epm_model"),
                "datasetid", BusinessDataServiceHelper.loadSingle(f.datasetId(), "eb_dataset")};
        for (int i = 0; i < props.length; i += 2) {
            scheme.set((String) props[i], props[i + 1]);
        }
        // The scheme's org entry names the single GL org, E0101, by id and by number.
        DynamicObject calOrg = scheme.getDynamicObjectCollection("calorgentry").addNew();
        calOrg.set("orgid", org.getLong("id"));
        calOrg.set("orgnumber", "E0101");
        // One dimension-map entry per row of maps, kept in the same order.
        for (String[] map : maps) {
            DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
            row.set("dimtarget", map[0]);
            row.set("dimsource", map[1]);
            row.set("dimmembnum", map[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // The query condition is created after the scheme is saved, because it links the scheme
        // through the id that save leaves on it. schedulestatus is the flag the last test sets to
        // false to get a refusal.
        DynamicObject cond = BusinessDataServiceHelper.newDynamicObject("eb_integration_query");
        cond.set("number", number + "-q");
        cond.set("modelid", f.modelId());
        cond.set("datasetid", f.datasetId());
        cond.set("schedulestatus", schedule);
        cond.getDynamicObjectCollection("integrationids").addNew().set("fbasedataid_id", scheme.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{cond});
        return scheme;
    }

    /**
     * Polls a scheme's log up to 100 times, 100 ms apart (about 10 seconds), and stops at the
     * first row whose status is neither "1" nor "2". On timeout it returns the last row read,
     * which may be null or still in one of those two states.
     */
    static DynamicObject waitLog(long schemeId) throws InterruptedException {
        DynamicObject log = null;
        for (int i = 0; i < 100; i++) {
            log = QueryServiceHelper.queryOne("eb_integration_log", "status,isynccount,successcount,failcount",
                    new QFilter("integration", "=", schemeId).toArray());
            if (log != null && !"1".equals(log.getString("status")) && !"2".equals(log.getString("status"))) {
                break;
            }
            Thread.sleep(100);
        }
        return log;
    }

    private Map<String, String> cells() {
        return cells(f);
    }

    public static Map<String, String> cells(ModelFixture f) {
        // Starts from the fixture's first leaf in every dimension. It then replaces Account,
        // BudgetPeriod, DataType, AuditTrail, Currency, InternalCompany and Project with the
        // members the GL scheme writes; the other dimensions keep their first leaf.
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        Map<String, String> leaf = f.firstLeaves();
        for (String dim : f.dimNumbers()) {
            filter.put(dim, new LinkedHashSet<>(java.util.Collections.singleton(leaf.get(dim))));
        }
        filter.put("Account", new LinkedHashSet<>(java.util.Arrays.asList("A0101", "A0102")));
        filter.put("BudgetPeriod", new LinkedHashSet<>(java.util.Collections.singleton("FY2026.M02")));
        filter.put("DataType", new LinkedHashSet<>(java.util.Collections.singleton("Actual")));
        filter.put("AuditTrail", new LinkedHashSet<>(java.util.Collections.singleton("AT01")));
        filter.put("Currency", new LinkedHashSet<>(java.util.Collections.singleton("CNY")));
        filter.put("InternalCompany", new LinkedHashSet<>(java.util.Collections.singleton("ICNone")));
        filter.put("Project", new LinkedHashSet<>(java.util.Collections.singleton("PJNone")));
        List<BGCell> list = OlapManager.getInstance().queryList(new QueryRequest(f.modelId(), f.datasetId(), filter));
        // Keyed "Entity/Account", so a later cell with the same pair overwrites an earlier one.
        // The value goes through stripTrailingZeros().toPlainString(), so 100.00 becomes "100" and
        // not "1E+2".
        Map<String, String> out = new HashMap<>();
        for (BGCell c : list) {
            out.put(c.getMemberMap().get("Entity") + "/" + c.getMemberMap().get("Account"),
                    new BigDecimal(String.valueOf(c.getValue())).stripTrailingZeros().toPlainString());
        }
        return out;
    }

    @Test
    void scheduledGlInputWritesBalancesIntoTheCube() throws Exception {
        DynamicObject scheme = glScheme("GL" + tag, true);
        // The task finds both the scheme and the model by the numbers placed in this map.
        Map<String, Object> params = new HashMap<>();
        params.put("number", "GL" + tag);
        params.put("modelNumber", f.modelNumber());
        new DataIntegrationInTask().execute(RequestContext.get(), params);
        // The test waits on the scheme's log rather than on the task call, then expects status "4"
        // and the summed balances in the cube.
        DynamicObject log = waitLog(scheme.getLong("id"));
        assertEquals("4", log.getString("status"));
        Map<String, String> cells = cells();
        assertEquals("100", cells.get("E0101/A0101"));
        assertEquals("15", cells.get("E0101/A0102"));

        // The same parameters with an unknown model number must fail, and the error must name that
        // number.
        params.put("modelNumber", "NO" + tag);
        KDBizException e = assertThrows(KDBizException.class, () -> new DataIntegrationInTask().execute(RequestContext.get(), params));
        assertTrue(e.getMessage().contains("NO" + tag));
    }

    @Test
    void directRunWritesLogAndCellsAndRejectsAnEmptyFilter() throws Exception {
        DynamicObject scheme = glScheme("GD" + tag, true);
        kd.epm.eb.business.dataintegration.entity.ExecuteCondition cond = new kd.epm.eb.business.dataintegration.entity.ExecuteCondition();
        cond.setModelId(f.modelId());
        cond.setBizModelId(f.busModelId());
        // A fixed action id derived from the model id, unlike the generated one in runNow.
        cond.setActionId(f.modelId() + 11);
        cond.setTargetSchemeIds(new LinkedHashSet<>(java.util.Collections.singleton(scheme.getLong("id"))));
        // This filter entry limits the Entity dimension to the single member E0101.
        kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery period = new kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery();
        period.setDimNumber("Entity");
        period.setDataIntegrationMemberPojoList(java.util.Collections.singletonList(
                new kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo("E0101", "10")));
        cond.setFilters(new java.util.ArrayList<>(java.util.Collections.singletonList(period)));
        kd.epm.eb.business.dataintegration.DataIntegrationStart start = kd.epm.eb.business.dataintegration.DataIntegrationStart.getInstance(cond);
        start.setAsync(false);
        start.run();
        // The log is looked up by scheme id here, not by action id.
        DynamicObject log = QueryServiceHelper.queryOne("eb_integration_log", "status,actionid,successcount",
                new QFilter("integration", "=", scheme.getLong("id")).toArray());
        // The run must end with status "4", a success count of 2 and the summed 80 + 20 in the
        // cube.
        assertEquals("4", log.getString("status"));
        assertEquals(2L, log.getLong("successcount"));
        assertEquals("100", cells().get("E0101/A0101"));

        // The same filter object is changed in place, and cond's filter list holds it, so cond now
        // filters Project on a member the model does not have.
        period.setDimNumber("Project");
        period.setDataIntegrationMemberPojoList(java.util.Collections.singletonList(
                new kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo("NOPE" + tag, "10")));
        // The exception is expected from run() itself on this thread, and its message must mention
        // the Project dimension.
        KDBizException e = assertThrows(KDBizException.class,
                () -> kd.epm.eb.business.dataintegration.DataIntegrationStart.getInstance(cond).run());
        assertTrue(e.getMessage().contains("Project维度不含成员"), e.getMessage());
    }

    @Test
    void scheduledOutputWritesOneRowPerCell() throws Exception {
        // Account members are put into the dataset before the cells are saved on A0101 and A0102.
        accountsInDataset(f);
        kd.epm.eb.business.analysiscanvas.query.SliderDataServiceTest.saveCells(f, "A0101", "42", "A0102", "25");
        // Both runs expect the same entity/account/amount rows, sorted by account: 42 on A0101 and
        // 25 on A0102.
        assertEquals(java.util.Arrays.asList("E0101/A0101/42", "E0101/A0102/25"), runOutput("OUT" + tag, "amount"));
        // a single-metric scheme without a value field writes the amounts to the field "value"
        assertEquals(java.util.Arrays.asList("E0101/A0101/42", "E0101/A0102/25"), runOutput("OUV" + tag, null));
    }

    /** Runs a scheduled single-metric output scheme of every dimension; returns its table's entity/account/amount rows. */
    private List<String> runOutput(String number, String valueField) throws Exception {
        // The table name is "t_" plus the lower-cased scheme number, so the "OUT" and "OUV"
        // schemes write to separate tables.
        String table = "t_" + number.toLowerCase();
        DynamicObject scheme = save("eb_integration_out", "number", number, "type", "output", "status", true,
                "tablename", table, "srcmetrictype", "1", "srcsinglemetric", valueField,
                "modelid", BusinessDataServiceHelper.loadSingle(f.modelId(), "epm_model"),
                "datasetid", BusinessDataServiceHelper.loadSingle(f.datasetId(), "eb_dataset"));
        // Every fixture dimension is mapped onto the dimension of the same name, as both source
        // and target.
        for (String dim : f.dimNumbers()) {
            DynamicObject row = scheme.getDynamicObjectCollection("dimmapentity").addNew();
            row.set("dimsource", dim);
            row.set("dimtarget", dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // Saved once by save(), and again after the link to the scheme's id is added.
        DynamicObject cond = save("eb_integration_query", "number", number + "-q", "modelid", f.modelId(),
                "datasetid", f.datasetId(), "schedulestatus", true);
        cond.getDynamicObjectCollection("integrationids").addNew().set("fbasedataid_id", scheme.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{cond});
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        new DataIntegrationOutTask().execute(RequestContext.get(), params);
        // The output run must reach status "4" before its table is read.
        assertEquals("4", waitLog(scheme.getLong("id")).getString("status"));
        List<String> rows = new java.util.ArrayList<>();
        // The value column is "f" plus the field name, or fvalue when no field was set, read under
        // the alias famount. Ordering by faccount puts A0101 before A0102, as the expected lists
        // require.
        try (kd.bos.algo.DataSet ds = kd.bos.db.DB.queryDataSet("out", kd.epm.eb.common.constant.BgBaseConstant.epm,
                "select fentity, faccount, f" + (valueField == null ? "value" : valueField) + " famount from " + table + " order by faccount")) {
            // stripTrailingZeros makes a stored 42.0000 compare as "42".
            ds.forEach(r -> rows.add(r.getString("fentity") + "/" + r.getString("faccount") + "/" + new BigDecimal(r.getString("famount")).stripTrailingZeros()));
        }
        return rows;
    }

    @Test
    void groupsWithoutSchemeOrScheduledConditionAreReportedTogether() {
        // The condition is saved with schedulestatus false, so GX has no scheduled condition.
        glScheme("GX" + tag, false);
        Map<String, Object> params = new HashMap<>();
        // Two groups split by "|": the first lists GX and a scheme number that does not exist, the
        // second lists GX alone.
        params.put("number", "GX" + tag + ",MISSING" + tag + "|GX" + tag);
        // A single exception must carry both problems, the unscheduled scheme and the missing
        // scheme.
        KDBizException e = assertThrows(KDBizException.class, () -> new DataIntegrationInTask().execute(RequestContext.get(), params));
        assertTrue(e.getMessage().contains("未匹配上设置为定时任务状态的执行方案"), e.getMessage());
        assertTrue(e.getMessage().contains("分组中有不存在的或未启用的方案"), e.getMessage());
    }
}
