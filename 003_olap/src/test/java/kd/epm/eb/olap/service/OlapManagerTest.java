/*
 * Tests OlapManager's sandboxes, queries, saves, dimension checks and rule calculations against
 * models built fresh for each test. The public static helpers build member maps, ranges, cells,
 * rules and data locks, and CheckRuleSimpleUtilsTest reuses them. Calculation tests clear
 * Driver.openedConnections right before the call, so index 0 is the main connection that call
 * opened. They then read its id, cube dimensions, last MDX, scoped expressions, member scopes and
 * disabled members.
 */
package kd.epm.eb.olap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.impl.ConnectionImpl;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl.ScopedExpression;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapManagerTest {

    /**
     * The singleton, shared by every test.
     */
    private final OlapManager om = OlapManager.getInstance();

    /** A fresh BGMD model (report type 7, whose accounts carry their dataset) with every account in its dataset. */
    public static ModelFixture model() {
        // Creates a model of report type 7 and assigns every account of the model to the fixture's
        // dataset before saving them back. Rules therefore find their accounts in that dataset.
        ModelFixture f = ModelFixture.create("7");
        DynamicObject[] accounts = BusinessDataServiceHelper.load(SysDimensionEnum.Account.getMemberTreemodel(),
                "id,dataset", new QFilter[]{new QFilter("model", "=", f.modelId())});
        for (DynamicObject a : accounts) {
            a.set("dataset", f.datasetId());
        }
        SaveServiceHelper.save(accounts);
        return f;
    }

    /** The first leaf of every dimension, with "Dim=member" overrides. */
    public static Map<String, String> at(ModelFixture f, String... pairs) {
        // Starts from a LinkedHashMap copy of the first leaves, so overrides keep the dimension
        // order. Each pair is split at "=" into dimension and member.
        Map<String, String> m = new LinkedHashMap<>(f.firstLeaves());
        for (String p : pairs) {
            String[] kv = p.split("=");
            m.put(kv[0], kv[1]);
        }
        return m;
    }

    /** Every dimension on its first leaf, with "Dim=a,b" overrides. */
    public static Map<String, Set<String>> range(ModelFixture f, String... pairs) {
        Map<String, Set<String>> m = new LinkedHashMap<>();
        // Every dimension starts with a mutable one-member set holding its first leaf.
        f.firstLeaves().forEach((k, v) -> m.put(k, new LinkedHashSet<>(Collections.singleton(v))));
        for (String p : pairs) {
            // The limit -1 keeps empty strings. For example, "Version=" gives {""} and
            // "Account=A0101," gives {"A0101", ""}, which is how the tests build empty or partly
            // empty members.
            String[] kv = p.split("=", -1);
            m.put(kv[0], new LinkedHashSet<>(Arrays.asList(kv[1].split(",", -1))));
        }
        return m;
    }

    /** Saves (members, value) pairs through OlapManager.saveList; gives the cells written. */
    public static List<BGCell> save(ModelFixture f, OlapWriteOption option, Object... cellsAndValues) {
        List<BGCell> cells = new ArrayList<>();
        // The arguments alternate between member map and value. A value can be a BigDecimal, a
        // String or null.
        for (int i = 0; i < cellsAndValues.length; i += 2) {
            @SuppressWarnings("unchecked")
            Map<String, String> members = (Map<String, String>) cellsAndValues[i];
            cells.add(new BGCell(members, cellsAndValues[i + 1]));
        }
        // Returns what saveList reports as written, which can be fewer cells than were given.
        return OlapManager.getInstance().saveList(new SaveRequest(f.modelId(), f.datasetId(), cells), option);
    }

    /** Member map (only the given dimensions) -> value, numbers as plain strings. */
    public static Map<String, Object> values(List<BGCell> cells, String... dims) {
        Map<String, Object> out = new HashMap<>();
        for (BGCell c : cells) {
            // Joins the requested dimensions' members with "/" in argument order. For example,
            // Account and BudgetPeriod give "A0101/FY2026.M01".
            StringBuilder key = new StringBuilder();
            for (String d : dims) {
                key.append(key.length() == 0 ? "" : "/").append(c.getMemberMap().get(d));
            }
            Object v = c.getValue();
            // Numbers are normalized so scale does not matter: 10.00 becomes "10". Other values,
            // including null, stay as they are. Cells with the same key overwrite each other.
            out.put(key.toString(), v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v);
        }
        return out;
    }

    /** A data-lock case of V01/Budget/ATNone locking one entity/period pair (and their descendants). */
    public static void lock(ModelFixture f, String entity, String period) {
        // The case applies to V01, Budget and ATNone with status "1", and its single entry row
        // names the entity and period that are locked.
        DynamicObject lockCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lockCase.set("model", f.modelId());
        lockCase.set("bizmodel", 0L);
        lockCase.set("version", "V01");
        lockCase.set("datatype", "Budget");
        lockCase.set("audittrail", "ATNone");
        lockCase.set("status", "1");
        DynamicObject row = lockCase.getDynamicObjectCollection("entryentity").addNew();
        row.set("entity", entity);
        row.set("period", period);
        SaveServiceHelper.save(new DynamicObject[]{lockCase});
    }

    /**
     * A rule of the dataset on main dimension Account: left member {@code left}, right items key -> account
     * (each referring to one account member), applying to leaf cells.
     */
    public static RuleDto rule(ModelFixture f, String number, String formula, String left, String... keyAndAccount) {
        // Each key/account pair adds a right item and fills rightMembers, the right page members
        // and the Account union. For example, ("k1", "A0102") maps k1 to Account {A0102}. Both
        // leaf features are LEAF. setLeafFeature takes the engine's LeafFeature type, while
        // setNewLeafFeature takes the LeafFeature type of this package.
        RuleDto r = new RuleDto();
        r.setNumber(number);
        r.setMainDimensionId(f.dimId("Account"));
        r.setDataSetId(f.datasetId());
        r.setFormulaString(formula);
        r.getLeftMembers().put("Account", new HashSet<>(Collections.singleton(left)));
        r.setFunctions(new ArrayList<>());
        List<RuleRightItemDto> items = new ArrayList<>();
        Map<String, Map<String, Set<String>>> page = new LinkedHashMap<>();
        Map<String, Set<String>> union = new HashMap<>();
        for (int i = 0; i < keyAndAccount.length; i += 2) {
            Map<String, Set<String>> ref = new HashMap<>();
            ref.put("Account", new HashSet<>(Collections.singleton(keyAndAccount[i + 1])));
            items.add(new RuleRightItemDto(keyAndAccount[i], 0, false, new ArrayList<>(), ref));
            r.getRightMembers().put(keyAndAccount[i], ref);
            page.put(keyAndAccount[i], ref);
            union.computeIfAbsent("Account", k -> new HashSet<>()).add(keyAndAccount[i + 1]);
        }
        r.setRuleRightItemDto(items);
        r.setRightPageMembers(page);
        r.setUnionPageRightMembers(union);
        r.setLeafFeature(kd.epm.eb.algo.olap.LeafFeature.LEAF);
        r.setNewLeafFeature(LeafFeature.LEAF);
        return r;
    }

    private static String dimNames(ModelFixture f, String... dims) {
        // Joins the dimensions' display names from the model cache with "、", the separator used in
        // the error messages checked below.
        return Arrays.stream(dims).map(d -> f.cache().getDimension(d).getName()).collect(Collectors.joining("、"));
    }

    /** A0101/M01=10, A0102/M01=20, A0102/M02=30, and outside the usual ranges V02=99 and Text="t". */
    private static void data(ModelFixture f) {
        // V02 and Metric Text lie outside the ranges that keep Version and Metric on their first
        // leaf. This lets the tests show that such cells are left out.
        save(f, new OlapWriteOption(), at(f), new BigDecimal("10"), at(f, "Account=A0102"), new BigDecimal("20"),
                at(f, "Account=A0102", "BudgetPeriod=FY2026.M02"), new BigDecimal("30"),
                at(f, "Version=V02"), new BigDecimal("99"), at(f, "Metric=Text"), "t");
    }

    @Test
    void sandboxIsCreatedOnceListedAndDropped() {
        ModelFixture f = model();
        // Creating the same sandbox twice is accepted. Dropping removes only the named sandbox, so
        // "other" survives.
        assertFalse(om.existSandbox(f.modelId(), f.datasetId(), "whatIf"));
        om.createSandbox(f.modelId(), f.datasetId(), "whatIf");
        om.createSandbox(f.modelId(), f.datasetId(), "whatIf");
        assertTrue(om.existSandbox(f.modelId(), f.datasetId(), "whatIf"));
        assertFalse(om.existSandbox(f.modelId(), f.datasetId(), "other"));
        om.createSandbox(f.modelId(), f.datasetId(), "other");
        om.dropSandbox(f.modelId(), f.datasetId(), "whatIf");
        assertFalse(om.existSandbox(f.modelId(), f.datasetId(), "whatIf"));
        assertTrue(om.existSandbox(f.modelId(), f.datasetId(), "other"));
    }

    @Test
    void queryReadsTheStoredCellsOfTheRange() {
        ModelFixture f = model();
        data(f);
        // The range adds the parent A01 and M03, which has no data, but only the three stored leaf
        // cells come back. V02 and Text are outside the range.
        Map<String, Set<String>> range = range(f, "Account=A0101,A0102,A01", "BudgetPeriod=FY2026.M01,FY2026.M02,FY2026.M03");
        Map<String, Object> expected = new HashMap<>();
        expected.put("A0101/FY2026.M01", "10");
        expected.put("A0102/FY2026.M01", "20");
        expected.put("A0102/FY2026.M02", "30");
        List<BGCell> cells = om.queryList(new QueryRequest(f.modelId(), f.datasetId(), range));
        assertEquals(expected, values(cells, "Account", "BudgetPeriod"));
        // A returned cell carries the full member map, equal to the first leaves with its own
        // account and period.
        assertEquals(at(f), cells.stream().filter(c -> "A0101".equals(c.getMemberMap().get("Account")))
                .findFirst().get().getMemberMap());
        assertEquals(expected, values(om.queryLeafList(new QueryRequest(f.modelId(), f.datasetId(), range)),
                "Account", "BudgetPeriod"));

        List<Object[]> rows = new ArrayList<>();
        // With columns Version and Account, each row holds the value at index 0 followed by those
        // members in the listed order. Account stays on A0101, so exactly two rows come back: V01
        // and V02. The try-with-resources block closes the reader.
        try (BgmdOlapReader reader = om.queryReader(new QueryRequest(f.modelId(), f.datasetId(),
                range(f, "Version=V01,V02"), Arrays.asList("Version", "Account")))) {
            while (reader.hasNext()) {
                rows.add(reader.next());
            }
        }
        assertEquals(2, rows.size());
        Map<String, String> byVersion = rows.stream().collect(Collectors.toMap(r -> r[1] + "/" + r[2],
                r -> new BigDecimal(r[0].toString()).stripTrailingZeros().toPlainString()));
        assertEquals("10", byVersion.get("V01/A0101"));
        assertEquals("99", byVersion.get("V02/A0101"));

        // Version is given only the empty member and DataType is removed. The expected message
        // starts with the names of both, Version first.
        Map<String, Set<String>> noVersion = range(f, "Version=");
        noVersion.remove("DataType");
        KDBizException e = assertThrows(KDBizException.class,
                () -> om.queryList(new QueryRequest(f.modelId(), f.datasetId(), noVersion)));
        assertTrue(e.getMessage().startsWith("用户无 " + dimNames(f, "Version", "DataType") + " 维度成员的权限"),
                e.getMessage());
    }

    @Test
    void distinctQueryListsTheCombinationsHoldingData() {
        ModelFixture f = model();
        data(f);
        // Saving null at A0102/M02 removes that cell, so the distinct list below does not include
        // it.
        save(f, new OlapWriteOption(), at(f, "Account=A0102", "BudgetPeriod=FY2026.M02"), null);
        List<BGCell> cells = om.queryDistinctList(new QueryRequest(f.modelId(), f.datasetId(),
                range(f, "Account=A0101,A0102", "BudgetPeriod=FY2026.M01,FY2026.M02", "Version=V01,V02")));
        Map<String, Object> expected = new HashMap<>();
        expected.put("A0101/FY2026.M01/V01", null);
        expected.put("A0102/FY2026.M01/V01", null);
        expected.put("A0101/FY2026.M01/V02", null);
        assertEquals(expected, values(cells, "Account", "BudgetPeriod", "Version"));
        // An empty Metric member makes the distinct query throw.
        assertThrows(KDBizException.class, () -> om.queryDistinctList(new QueryRequest(f.modelId(), f.datasetId(),
                range(f, "Metric="))));
    }

    @Test
    void saveWritesOnlyLeafCellsOfTheDatasetView() {
        ModelFixture f = model();
        data(f);
        // The aggregate account A01 and the period Q1 are not saved. The cells counted as written
        // are A0101=11 and the null for A0102, which removes its earlier 20 at M01.
        List<BGCell> written = save(f, new OlapWriteOption(), at(f), new BigDecimal("11"),
                at(f, "Account=A01"), new BigDecimal("5"), at(f, "Account=A0102"), null,
                at(f, "Metric=Text", "BudgetPeriod=FY2026.Q1"), "q");
        assertEquals(2, written.size());
        Map<String, Set<String>> range = range(f, "Account=A0101,A0102,A01", "BudgetPeriod=FY2026.M01,FY2026.Q1",
                "Metric=Money,Text");
        Map<String, Object> expected = new HashMap<>();
        expected.put("A0101/FY2026.M01/Money", "11");
        expected.put("A0101/FY2026.M01/Text", "t");
        assertEquals(expected, values(om.queryList(new QueryRequest(f.modelId(), f.datasetId(), range)),
                "Account", "BudgetPeriod", "Metric"));

        // With setSaveUnAggData, the Text value at Q1 is saved, while A01 still is not, so one
        // cell is written.
        OlapWriteOption unAgg = new OlapWriteOption();
        unAgg.setSaveUnAggData(true);
        assertEquals(1, save(f, unAgg, at(f, "Metric=Text", "BudgetPeriod=FY2026.Q1"), "q",
                at(f, "Account=A01"), new BigDecimal("5")).size());
        assertEquals("q", values(om.queryList(new QueryRequest(f.modelId(), f.datasetId(), range)),
                "BudgetPeriod", "Metric").get("FY2026.Q1/Text"));

        // The lock on E01 and M02 covers the first-leaf entity. With setValidDataLock the M02 cell
        // is dropped and only M03 is written.
        lock(f, "E01", "FY2026.M02");
        OlapWriteOption locked = new OlapWriteOption();
        locked.setValidDataLock(true);
        List<BGCell> cells = save(f, locked, at(f, "BudgetPeriod=FY2026.M02"), new BigDecimal("7"),
                at(f, "BudgetPeriod=FY2026.M03"), new BigDecimal("8"));
        assertEquals(Collections.singletonList("FY2026.M03"),
                cells.stream().map(c -> c.getMemberMap().get("BudgetPeriod")).collect(Collectors.toList()));

        List<BGCell> none = new ArrayList<>();
        // An empty save returns the very list passed in.
        assertSame(none, om.saveList(new SaveRequest(f.modelId(), f.datasetId(), none)));
        Map<String, String> noProject = at(f);
        noProject.remove("Project");
        // Leaving Project out of the member map makes the save throw, with a message naming the
        // dimension.
        KDBizException e = assertThrows(KDBizException.class, () -> save(f, new OlapWriteOption(), noProject, BigDecimal.ONE));
        assertEquals("数据查询错误，参数缺少 " + dimNames(f, "Project") + " 维度", e.getMessage());
        // A member that the model does not have makes the save throw, with a message naming that
        // member.
        e = assertThrows(KDBizException.class, () -> save(f, new OlapWriteOption(), at(f, "Entity=E0102"), BigDecimal.ONE));
        assertEquals("成员不存在[E0102]:", e.getMessage());
    }

    @Test
    void checkDimensionNamesEveryMissingOrEmptyDimension() {
        ModelFixture f = model();
        List<Dimension> dims = f.cache().getDimensionList(f.datasetId());
        // checkDimension removes the empty member in place, so {"A0101", ""} becomes {"A0101"}.
        // checkDimensionNoError returns false when nothing is wrong.
        Map<String, Set<String>> ok = range(f, "Account=A0101,");
        om.checkDimension(ok, dims);
        assertEquals(Collections.singleton("A0101"), ok.get("Account"));
        assertFalse(om.checkDimensionNoError(dims, ok));

        // Entity is empty, Currency holds only empty strings, Metric is given {""} and Version is
        // removed. The expected message names Entity, Currency and Version, in that order.
        Map<String, Set<String>> bad = range(f, "Entity=", "Currency=,");
        bad.put("Metric", Collections.singleton(""));
        bad.remove("Version");
        KDBizException e = assertThrows(KDBizException.class, () -> om.checkDimension(bad, dims));
        assertEquals("用户无 " + dimNames(f, "Entity", "Currency", "Version") + " 维度成员的权限或者被维度成员关系限制，请联系管理员。",
                e.getMessage());
        // checkDimensionNoError returns true both for an empty member set and for a dimension left
        // out of the map.
        assertTrue(om.checkDimensionNoError(dims, range(f, "Project=")));
        Map<String, Set<String>> missing = range(f);
        missing.remove("Metric");
        assertTrue(om.checkDimensionNoError(dims, missing));
    }

    private static String leaves(ConnectionImpl conn, String dim) {
        // A TreeSet sorts the names, so the string form is fixed, for example "[A0101, A0102]".
        Set<String> names = new java.util.TreeSet<>();
        ((DimensionImpl) conn.getCube().getDimension(dim)).leafMemberIterator().forEachRemaining(m -> names.add(m.getName()));
        return names.toString();
    }

    private static ConnectionImpl connection(int index) {
        // Reads the driver's global list of opened connections in opening order. Tests clear the
        // list before each call they inspect.
        return (ConnectionImpl) Driver.openedConnections().get(index);
    }

    @Test
    void algoCalcHandsTheRulesScopesAndFactsToTheEngine() {
        ModelFixture f = model();
        data(f);
        RuleDto r1 = rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102");
        AlgoCalcRequest req = new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102",
                "BudgetPeriod=FY2026.M01,FY2026.M02", "Metric=Money,Text"), new ArrayList<>(Arrays.asList(r1, r1)));
        Driver.openedConnections().clear();
        // The returned cells equal the stored values of the range, 10, 20 and 30. Each carries the
        // full member map of first leaves with its own account and period. The Text cell is not
        // among them.
        List<BGCell> cells = om.algoCalc(req);

        Map<String, Object> expected = new HashMap<>();
        expected.put("A0101/FY2026.M01", "10");
        expected.put("A0102/FY2026.M01", "20");
        expected.put("A0102/FY2026.M02", "30");
        assertEquals(expected, values(cells, "Account", "BudgetPeriod"));
        assertTrue(cells.stream().allMatch(c -> c.getMemberMap().equals(at(f, "Account=" + c.getMemberMap().get("Account"),
                "BudgetPeriod=" + c.getMemberMap().get("BudgetPeriod")))));

        // A single connection is opened, with the dataset id as its id, and it is closed after the
        // call. Its cube keeps only BP and ACC, in that order.
        assertEquals(1, Driver.openedConnections().size());
        ConnectionImpl conn = connection(0);
        assertEquals(String.valueOf(f.datasetId()), conn.getId());
        assertTrue(conn.isClosed());
        assertEquals(Arrays.asList("BP", "ACC"), conn.getCube().getCubeDimensions().stream()
                .map(DimensionImpl::getName).collect(Collectors.toList()));
        // The last MDX cross-joins the range's accounts and periods on COLUMNS from the dataset's
        // cube.
        assertEquals("SELECT {`ACC`->`A0101`,`ACC`->`A0102`}*{`BP`->`FY2026.M01`,`BP`->`FY2026.M02`} ON COLUMNS FROM `"
                + f.datasetNumber() + "`", conn.getLastMdx());
        // ACC holds only the two range accounts as leaves, while BP holds the six months M01 to
        // M06.
        assertEquals("[A0101, A0102]", leaves(conn, "ACC"));
        assertEquals("[FY2026.M01, FY2026.M02, FY2026.M03, FY2026.M04, FY2026.M05, FY2026.M06]", leaves(conn, "BP"));
        MetadataAPIImpl api = (MetadataAPIImpl) conn.getMetadataAPI();
        assertEquals(1, api.getScopedExpressions().size());
        ScopedExpression expr = api.getScopedExpressions().get(0);
        // The left member and right key k1 are written as full member paths through A01, and the
        // right side keeps *2. The leaf feature LEAF is carried into the engine.
        assertEquals("`ACC`.`Account`.`A01`.`A0101`", expr.getLeftMdx());
        assertEquals("`ACC`.`Account`.`A01`.`A0102`*2", expr.getRightMdx());
        assertEquals(kd.epm.eb.algo.olap.LeafFeature.LEAF, expr.getLeafFeature());
        // R1's member scope limits BP to the two range periods. The right side names no
        // user-defined function, so none is registered.
        assertEquals("R1[(BP, {`BP`->`FY2026.M01`,`BP`->`FY2026.M02`})]", api.getMemberScopes().get("R1").toString());
        assertEquals(0, api.getFunDefs().size());

        // With no rules, algoCalc returns the same stored values.
        req.setRules(new ArrayList<>());
        assertEquals(expected, values(om.algoCalc(req), "Account", "BudgetPeriod"));
        Map<String, Set<String>> noMetric = range(f);
        noMetric.remove("Metric");
        // A range without Metric makes algoCalc throw, with a message containing Metric's name.
        KDBizException e = assertThrows(KDBizException.class, () -> om.algoCalc(
                new AlgoCalcRequest(f.modelId(), f.datasetId(), noMetric, new ArrayList<>(Collections.singletonList(r1)))));
        assertTrue(e.getMessage().contains(dimNames(f, "Metric")), e.getMessage());
    }

    @Test
    void singleCalcReadsTheRightSideAndKeepsLockedCellsFromTheEngine() {
        ModelFixture f = model();
        data(f);
        // Locks entity E0101 for period M02, the period that singleCalc must keep away from the
        // engine.
        lock(f, "E0101", "FY2026.M02");
        AlgoCalcRequest req = new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102",
                "BudgetPeriod=FY2026.M01,FY2026.M02"), new ArrayList<>(Collections.singletonList(
                rule(f, "R1", "MBR:[L]=MBR:[k1]+MBR:[k2]", "A0101", "k1", "A0102", "k2", "A0101"))));
        Driver.openedConnections().clear();
        Map<String, Object> expected = new HashMap<>();
        expected.put("A0101/FY2026.M01", "10");
        expected.put("A0102/FY2026.M01", "20");
        expected.put("A0102/FY2026.M02", "30");
        // singleCalc returns the stored values of the range, 10, 20 and 30.
        assertEquals(expected, values(om.singleCalc(req), "Account", "BudgetPeriod"));

        MetadataAPIImpl api = (MetadataAPIImpl) connection(0).getMetadataAPI();
        // The right side follows the order of the right items, k1 (A0102) and then k2 (A0101).
        assertEquals("`ACC`.`Account`.`A01`.`A0102`+`ACC`.`Account`.`A01`.`A0101`",
                api.getScopedExpressions().get(0).getRightMdx());
        // The locked period M02 is passed to the engine as a disabled member of BP, so the locked
        // cells are not recalculated.
        assertEquals(Collections.singletonList("BP"), api.getDisableCalcDimMembers());
        assertEquals(Collections.singletonList("FY2026.M02"),
                api.getDisableCalcMembers().stream().map(a -> String.join(",", a)).collect(Collectors.toList()));
    }

    /** On an EB model the accounts carry no dataset: the rule's right side is read from the request's dataset */
    @Test
    void singleCalcOnEbModelReadsTheRightSideFromTheRequestDataset() {
        // ModelFixture.create() without a report type leaves the accounts with no dataset.
        ModelFixture f = ModelFixture.create();
        data(f);
        AlgoCalcRequest req = new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102"),
                new ArrayList<>(Collections.singletonList(rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"))));
        // singleCalc returns only A0102 with value 20, the account read for the rule's right side
        // k1.
        assertEquals(Collections.singletonMap("A0102", "20"), values(om.singleCalc(req), "Account"));
    }

    @Test
    void rulesOfAnotherMainDimensionAreExpandedPerAccountAndOutOfScopeRulesSkipped() {
        ModelFixture f = model();
        data(f);
        RuleDto r1 = rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102");
        // NOTLEAF as the new leaf feature turns into engine LeafFeature ALL for R1.
        r1.setNewLeafFeature(LeafFeature.NOTLEAF);
        // R2 has BudgetPeriod as its main dimension, with left M02 and right k3 pointing to M01.
        // It also keeps Account A0101 on the left, so its scope is named R2cvt0 and its left side
        // becomes the tuple (M02, A0101).
        RuleDto r2 = rule(f, "R2", "MBR:[L]=MBR:[k3]", "A0101");
        r2.setMainDimensionId(f.dimId("BudgetPeriod"));
        r2.getLeftMembers().put("BudgetPeriod", new HashSet<>(Collections.singleton("FY2026.M02")));
        Map<String, Set<String>> ref = new HashMap<>();
        ref.put("BudgetPeriod", new HashSet<>(Collections.singleton("FY2026.M01")));
        r2.getRightMembers().put("k3", ref);
        r2.getRuleRightItemDto().add(new RuleRightItemDto("k3", 0, false, new ArrayList<>(), ref));
        r2.getUnionPageRightMembers().putAll(ref);
        RuleDto r3 = rule(f, "R3", "MBR:[L]=MBR:[k1]+1", "A0101", "k1", "A0102");
        // R3's left period M03 is outside the range's periods, so R3 produces no scoped
        // expression.
        r3.getLeftMembers().put("BudgetPeriod", new HashSet<>(Collections.singleton("FY2026.M03")));
        lock(f, "E01", "FY2026.M02");
        Driver.openedConnections().clear();
        om.algoCalc(new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101,A0102", "Entity=E01",
                "BudgetPeriod=FY2026.M01,FY2026.M02"), new ArrayList<>(Arrays.asList(r1, r2, r3))));

        MetadataAPIImpl api = (MetadataAPIImpl) connection(0).getMetadataAPI();
        Map<String, ScopedExpression> byScope = api.getScopedExpressions().stream()
                .collect(Collectors.toMap(ScopedExpression::getScopeName, e -> e));
        // Only R1 and R2cvt0 appear. Collectors.toMap would throw if two expressions shared a
        // scope name.
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2cvt0")), byScope.keySet());
        assertEquals(kd.epm.eb.algo.olap.LeafFeature.ALL, byScope.get("R1").getLeafFeature());
        String bp = "`BP`.`BudgetPeriod`.`FY2026`.`FY2026.HF1`.`FY2026.Q1`.";
        assertEquals("(" + bp + "`FY2026.M02`,`ACC`.`Account`.`A01`.`A0101`)", byScope.get("R2cvt0").getLeftMdx());
        assertEquals(bp + "`FY2026.M01`", byScope.get("R2cvt0").getRightMdx());
        assertEquals(kd.epm.eb.algo.olap.LeafFeature.LEAF, byScope.get("R2cvt0").getLeafFeature());
        assertEquals("R2cvt0[(BP, {`BP`->`FY2026.M02`})]", api.getMemberScopes().get("R2cvt0").toString());
        // No disabled members are expected here, even with the lock on E01 and M02.
        assertTrue(api.getDisableCalcMembers().isEmpty());
    }

    @Test
    void aRightHandAccountOfAnotherDatasetIsLinkedOrReadIntoTheSingleCube() {
        ModelFixture f = model();
        // The second dataset is saved through the ORM and also inserted directly into t_eb_dataset
        // with the business model id. Account A0102 is then moved to it.
        DynamicObject ds2 = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds2.set("model", f.modelId());
        ds2.set("number", f.datasetNumber() + "B");
        ds2.set("businessmodel", f.busModelId());
        SaveServiceHelper.save(new DynamicObject[]{ds2});
        long ds2Id = ds2.getLong("id");
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dataset (fid, fbizmodelid) values (?, ?)", ds2Id, f.busModelId());
        DynamicObject acc = BusinessDataServiceHelper.loadSingle(f.memberId("Account", "A0102"),
                SysDimensionEnum.Account.getMemberTreemodel());
        acc.set("dataset", ds2Id);
        SaveServiceHelper.save(new DynamicObject[]{acc});
        // A0101/M01=10 is stored in the main dataset, while A0102 M01=20 and M02=30 are stored in
        // the second dataset.
        save(f, new OlapWriteOption(), at(f), new BigDecimal("10"));
        om.saveList(new SaveRequest(f.modelId(), ds2Id, new ArrayList<>(Arrays.asList(
                new BGCell(at(f, "Account=A0102"), new BigDecimal("20")),
                new BGCell(at(f, "Account=A0102", "BudgetPeriod=FY2026.M02"), new BigDecimal("30"))))));
        AlgoCalcRequest req = new AlgoCalcRequest(f.modelId(), f.datasetId(), range(f, "Account=A0101",
                "BudgetPeriod=FY2026.M01,FY2026.M02"), new ArrayList<>(Collections.singletonList(
                rule(f, "R1", "MBR:[L]=MBR:[k1]*2", "A0101", "k1", "A0102"))));
        Driver.openedConnections().clear();
        // Only A0101/M01=10 comes back, since the range's only account is A0101.
        assertEquals(Collections.singletonMap("A0101/FY2026.M01", "10"), values(om.algoCalc(req), "Account", "BudgetPeriod"));

        // algoCalc opens two connections: the main one at index 0 and one for the second dataset
        // at index 1. The second holds both A0102 facts and is registered in the main connection's
        // links under its id.
        assertEquals(2, Driver.openedConnections().size());
        ConnectionImpl right = connection(1);
        assertEquals(String.valueOf(ds2Id), right.getId());
        assertSame(right, connection(0).getLinks().get(right.getId()));
        assertEquals(2, right.getCube().getFacts().size());
        // The right side reads A0102 through LookupCube with the second dataset's id.
        assertEquals("LookupCube('" + ds2Id + "',`ACC`.`Account`.`A01`.`A0102`)*2",
                ((MetadataAPIImpl) connection(0).getMetadataAPI()).getScopedExpressions().get(0).getRightMdx());

        Driver.openedConnections().clear();
        // singleCalc opens a single connection, reads both A0102 facts into that one cube, and
        // refers to A0102 directly without LookupCube.
        om.singleCalc(req);
        assertEquals(1, Driver.openedConnections().size());
        assertEquals(2, connection(0).getCube().getFacts().size());
        assertEquals("`ACC`.`Account`.`A01`.`A0102`*2",
                ((MetadataAPIImpl) connection(0).getMetadataAPI()).getScopedExpressions().get(0).getRightMdx());
    }
}
