/*
 * Tests ConditionExecutorFactory in two ways. The first test saves two OLAP cells and two number
 * indicators, then builds a judge-condition bill with three result groups. It parses the bill into
 * a MultiResConditionExecutor, lets that executor collect the members to query, evaluates it
 * against the queried data and checks which group matched. The second test builds Condition rows
 * with fixed outcomes and stub leaf executors, so only the way connectors and brackets combine
 * rows into one tree decides the result. Each test creates its own ModelFixture, and tearDown
 * clears the model cache afterwards.
 */
package kd.epm.eb.business.analyzeReport.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.business.analyzeReport.execute.MultiResConditionExecutor;
import kd.epm.eb.business.analyzeReport.execute.NumberDimGroupExecutor;
import kd.epm.eb.common.analysereport.pojo.VarParams;
import kd.epm.eb.common.analysereport.pojo.condition.AbstractCondition;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.condition.ConditionResult;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

class ConditionExecutorFactoryTest {

    @AfterEach
    void tearDown() {
        // Clears the ModelCacheContext after every test so that cached model data from one fixture
        // does not reach the next test.
        ModelCacheContext.remove();
    }

    /**
     * Builds the dimension-to-member map of one data cell. It starts from the fixture's first leaf
     * of every dimension, replaces Account with the given account, and pins Metric, AuditTrail,
     * InternalCompany and Project to fixed members. The LinkedHashMap keeps the fixture's
     * dimension order, so the member rows that indicator adds follow that order.
     */
    private static Map<String, String> cell(ModelFixture f, String account) {
        Map<String, String> m = new LinkedHashMap<>(f.firstLeaves());
        m.put("Account", account);
        m.put("Metric", "Money");
        m.put("AuditTrail", "ATNone");
        m.put("InternalCompany", "ICNone");
        m.put("Project", "PJNone");
        return m;
    }

    /** A number indicator of the fixture's first leaf cell on the given account, saved through the ORM. */
    private static long indicator(ModelFixture f, String number, String account) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("eb_dimcombinationentity");
        o.set("number", number);
        o.set("name", number);
        o.set("model", f.modelId());
        o.set("bizmodel", f.busModelId());
        o.set("dimgrouptype", "1");
        o.set("dataset", f.datasetId());
        o.set("account", f.memberId("Account", account));
        o.set("metric", f.memberId("Metric", "Money"));
        o.set("metricdatatype", "1");
        DynamicObjectCollection rows = o.getDynamicObjectCollection("memberentry");
        cell(f, account).forEach((dim, member) -> {
            // Account and Metric are already stored on the header fields above, so they are
            // skipped here; every other dimension of the cell gets one member entry row.
            if (!"Account".equals(dim) && !"Metric".equals(dim)) {
                DynamicObject row = rows.addNew();
                row.set("dimension", f.dimId(dim));
                row.set("memberclasstype", kd.epm.eb.common.enums.SysDimensionEnum.getMemberTreemodelByNumber(dim));
                row.set("member", f.memberId(dim, member));
                row.set("dimmembertype", "1");
            }
        });
        // The first saved object's id is the indicator id that the condition rows use as source
        // and compare.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{o})[0]).getLong("id");
    }

    /**
     * Appends one condition row. A null value leaves compareresult null instead of being parsed. A
     * row with end set closes a result group and carries that group's graph, with the word display
     * derived as "word-" plus the graph. The three end rows below produce the three executors
     * asserted later.
     */
    private static void addRow(DynamicObjectCollection rows, long source, String sign, String type, Long compare,
            String value, String connector, boolean end, String graph) {
        DynamicObject row = rows.addNew();
        row.set("source", source);
        row.set("comparesymbol", sign);
        row.set("offsettype", type);
        row.set("compare", compare);
        row.set("compareresult", value == null ? null : new BigDecimal(value));
        row.set("connector", connector);
        row.set("isend", end);
        row.set("warngraph", graph);
        row.set("worddisplay", graph == null ? null : "word-" + graph);
        row.set("numberdisplay", "1");
    }

    @Test
    void judgeConditionPicksFirstSucceedingResultGroup() {
        ModelFixture f = ModelFixture.create();
        SaveRequest save = new SaveRequest();
        save.setModelId(f.modelId());
        save.setDatasetId(f.datasetId());
        // A0101 holds 120 and A0102 holds 100, so every expected number below follows from these
        // two: the difference is 20, and the rate is (120 - 100) / 100 = 20%.
        save.setDatas(Arrays.asList(new BGCell(cell(f, "A0101"), new BigDecimal("120")),
                new BGCell(cell(f, "A0102"), new BigDecimal("100"))));
        OlapManager.getInstance().saveList(save);
        long a = indicator(f, "IND_A", "A0101");
        long b = indicator(f, "IND_B", "A0102");

        DynamicObject judge = BusinessDataServiceHelper.newDynamicObject("eb_judgecondition");
        judge.set("number", "JC01");
        DynamicObjectCollection rows = judge.getDynamicObjectCollection("entryentity");
        // group 1: rate A/B > 50% (20% -> fails), or (empty connector) A - B = 999 (fails)
        addRow(rows, a, "1", "4", b, "50", null, false, null);
        addRow(rows, a, "3", "3", b, "999", null, true, "red");
        // group 2: A > B and A - B >= 20
        addRow(rows, a, "1", "1", b, null, null, false, null);
        addRow(rows, a, "4", "3", b, "20", "and", true, "green");
        // group 3: always true fixed compare, never reached
        addRow(rows, a, "4", "2", null, "0", null, true, "grey");

        VarParams params = new VarParams();
        MultiResConditionExecutor executor = (MultiResConditionExecutor) ConditionExecutorFactory.parserAndSelParam(judge, params);
        // Besides a and b, the test expects the set to hold 0L, although no indicator has that id;
        // group 3's fixed-compare row is the only row without a compare indicator.
        assertEquals(new java.util.HashSet<>(Arrays.asList(a, b, 0L)), params.getDimMemberGroupIds());
        // There is one child executor per result group, that is, one per row with end set.
        assertEquals(3, executor.getExecutorList().size());

        // Loads the saved indicators back and wraps each one in a NumberDimGroupExecutor keyed by
        // its id; select and getResult look indicators up by id in this map.
        Map<Long, IDimGroupExecutor> groups = new HashMap<>();
        for (long id : new long[]{a, b}) {
            groups.put(id, new NumberDimGroupExecutor(BusinessDataServiceHelper.loadSingle(id, "eb_dimcombinationentity")));
        }
        DatasetSelContext sel = new DatasetSelContext(groups);
        // select collects, per dataset and dimension, the members that must be queried; both
        // accounts must be present so that both cell values come back.
        executor.select(sel);
        Map<String, java.util.Set<String>> members = sel.getSelectMembers().get(f.datasetId());
        assertEquals(new java.util.HashSet<>(Arrays.asList("A0101", "A0102")), members.get("Account"));

        ConditionContext ctx = new ConditionContext(f.cache());
        ctx.setMemberGroupMap(groups);
        // Queries OLAP for exactly the selected members and puts the rows in the context that
        // getResult reads.
        ctx.setOlapData(OlapManager.getInstance().queryList(new QueryRequest(f.modelId(), f.datasetId(), members)));
        // Group 1 fails because a rate of 20% is not > 50% and 20 is not 999. Group 2 succeeds
        // because 120 > 100 and 120 - 100 = 20 >= 20, so the result text is the difference "20"
        // and the graph is green. Group 3 would also succeed, so matching green shows that the
        // first succeeding group wins.
        ConditionResult result = executor.getResult(ctx);
        assertTrue(result.isSucceed());
        assertEquals("20", result.getResult());
        assertEquals("green", executor.getMatchedCondition().getGraph());

        // rate result text, and an unknown compare sign never succeeds
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("eb_judgecondition");
        // A single row with threshold 19.5 succeeds because 20% > 19.5%; the rate result text has
        // two decimals and a percent sign, "20.00%".
        addRow(rate.getDynamicObjectCollection("entryentity"), a, "1", "4", b, "19.5", null, true, "r");
        ConditionResult rateResult = ConditionExecutorFactory.parserAndSelParam(rate, new VarParams()).getResult(ctx);
        assertEquals("20.00%", rateResult.getResult());
        assertTrue(rateResult.isSucceed());
        DynamicObject bad = BusinessDataServiceHelper.newDynamicObject("eb_judgecondition");
        // Sign "5" is none of the signs the other rows use, and even against a fixed 0 the row
        // does not succeed.
        addRow(bad.getDynamicObjectCollection("entryentity"), a, "5", "2", null, "0", null, true, "x");
        assertFalse(ConditionExecutorFactory.parserAndSelParam(bad, new VarParams()).getResult(ctx).isSucceed());
    }

    /** Rows whose results are fixed by the test: the tree built from connectors and brackets decides the outcome. */
    private static boolean evaluate(boolean[] values, String[] connectors, int[][] brackets) {
        List<Condition> rows = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            Condition c = new Condition();
            // leftVal holds the row index, so the stub leaf can look up its fixed outcome in
            // values.
            c.setLeftVal((long) i);
            c.setConnectSign(connectors[i]);
            // Each brackets entry is {left, right}; the second case below opens a bracket on row 1
            // and closes it on row 2.
            c.setLeftB(brackets[i][0]);
            c.setRightB(brackets[i][1]);
            rows.add(c);
        }
        // getExecutor takes the rows plus a function that turns each row into a leaf executor.
        // Each leaf here returns getDefaultResult of its fixed boolean.
        ConditionExecutor tree = ConditionExecutorFactory.getExecutor(rows, (AbstractCondition c) -> new ConditionExecutor() {
            @Override
            public ConditionResult getResult(ConditionContext context) {
                return getDefaultResult(values[((Condition) c).getLeftVal().intValue()]);
            }
        });
        // An empty context is enough because the stub leaves never read it.
        return tree.getResult(new ConditionContext()).isSucceed();
    }

    @Test
    void connectorsAndBracketsShapeTheTree() {
        // No row carries a bracket, so the rows combine in order.
        int[][] none = {{0, 0}, {0, 0}, {0, 0}};
        // rows join left to right: (true or false) and false = false
        assertFalse(evaluate(new boolean[]{true, false, false}, new String[]{"or", "and", null}, none));
        // brackets: true | (false & false) = true
        assertTrue(evaluate(new boolean[]{true, false, false}, new String[]{"|", "&", null},
                new int[][]{{0, 0}, {1, 0}, {0, 1}}));
        // false and true: "and" needs both
        assertFalse(evaluate(new boolean[]{false, true}, new String[]{"and", null}, new int[][]{{0, 0}, {0, 0}}));
        // unknown connector joins with or
        assertTrue(evaluate(new boolean[]{false, true}, new String[]{"xx", null}, new int[][]{{0, 0}, {0, 0}}));
        // no rows: the empty executor succeeds
        assertTrue(ConditionExecutorFactory.getExecutor(new ArrayList<Condition>(), c -> null)
                .getResult(new ConditionContext()).isSucceed());
    }
}
