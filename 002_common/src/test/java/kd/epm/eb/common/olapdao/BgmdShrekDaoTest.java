/*
 * Runs BgmdShrekDao against a ModelFixture cube. The tests cover saving through a BgmdOlapWriter
 * with data locks, fixed members and value limits, and reading through a BgmdOlapReader with
 * options and function virtual members. They also cover range delete, server-side calc rules,
 * sandboxes and the change-trace query. Each test builds its own fixture, puts cells in with write
 * and checks them with read. A cell is a map from every dimension to a member, built by at from
 * the first leaves. The helpers are public static so BGCellsTest can reuse at.
 */
package kd.epm.eb.common.olapdao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Closeable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.BgmdShrekDao.TransactionTraceInfo;
import kd.epm.eb.common.shrek.exception.OlapFeildOverException;
import kd.epm.eb.common.testkit.ModelFixture;

public class BgmdShrekDaoTest {

    private final BgmdShrekDao dao = BgmdShrekDao.getInstance();

    /** The first leaf of every dimension, with "Dim=member" overrides. */
    public static Map<String, String> at(ModelFixture f, String... pairs) {
        // Copies firstLeaves into a LinkedHashMap, keeping dimension order, then overwrites each
        // 'Dim=member' pair. For example, at(f, "Account=A0102") changes only Account. A second
        // '=' in a pair would cut the member short.
        Map<String, String> m = new LinkedHashMap<>(f.firstLeaves());
        for (String p : pairs) {
            String[] kv = p.split("=");
            m.put(kv[0], kv[1]);
        }
        return m;
    }

    /** "Dim=a,b" -> filter map. */
    public static Map<String, Set<String>> range(String... pairs) {
        // Splits each pair at '=' and its member list at ',', keeping member order. For example,
        // "Metric=Money,Text" gives Metric -> [Money, Text]. Dimensions not named are left out of
        // the map.
        Map<String, Set<String>> m = new LinkedHashMap<>();
        for (String p : pairs) {
            String[] kv = p.split("=");
            m.put(kv[0], new LinkedHashSet<>(Arrays.asList(kv[1].split(","))));
        }
        return m;
    }

    /** Writes (member map, value) pairs over all dimensions, as OlapManager.save does; gives addValue's answers. */
    @SuppressWarnings("unchecked")
    public static List<Boolean> write(ModelFixture f, IBgmdDataLockCache lock, Object... cellsAndValues) {
        List<Boolean> done = new ArrayList<>();
        // The writer is opened with all dimensions and no fixed members, so each map must name
        // every dimension. try-with-resources closes the writer after the last addValue, and the
        // tests read only afterwards.
        try (BgmdOlapWriter w = BgmdShrekDao.getInstance().save(f.cache(), f.cubeNumber(), f.dimNumbers(), lock, null)) {
            for (int i = 0; i < cellsAndValues.length; i += 2) {
                // Arguments alternate member map and value. addValue's answer is kept in call
                // order, with false for a cell that was refused.
                done.add(w.addValue(new BGCell((Map<String, String>) cellsAndValues[i], cellsAndValues[i + 1])));
            }
        }
        return done;
    }

    /** Cells of the range over all dimensions: member map -> value. */
    public static Map<Map<String, String>, Object> read(ModelFixture f, Map<String, Set<String>> filter, OlapReadOption opt) {
        Map<Map<String, String>, Object> out = new HashMap<>();
        List<String> dims = f.dimNumbers();
        try (BgmdOlapReader r = BgmdShrekDao.getInstance().read(f.cache().getModelobj(), f.cubeNumber(), filter, dims, opt)) {
            while (r.hasNext()) {
                // Distinct reads return member-only rows and must be decoded with ofDistinct;
                // other rows carry the value in front.
                BGCell c = opt != null && opt.isUseDistinct() ? BGCells.ofDistinct(r.next(), dims) : BGCells.of(r.next(), dims);
                // Rows with the same member map overwrite each other, so the result holds one
                // value per cell.
                out.put(c.getMemberMap(), c.getValue());
            }
        }
        return out;
    }

    private static void assertNum(String expected, Object actual) {
        assertTrue(actual instanceof BigDecimal, "not a number: " + actual);
        // compareTo ignores scale, so 250.5 and 250.50 count as equal where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "value " + actual);
    }

    @Test
    void saveSkipsLockedCellsAndNormalisesValues() {
        ModelFixture f = ModelFixture.create();
        // Lock case on E01 for FY2026.M02 with version V01, data type Budget and audit trail
        // ATNone. The test expects it to refuse the E0102/M02 cell, so the lock on E01 covers its
        // child.
        DynamicObject lockCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lockCase.set("model", f.modelId());
        lockCase.set("bizmodel", 0L);
        lockCase.set("version", "V01");
        lockCase.set("datatype", "Budget");
        lockCase.set("audittrail", "ATNone");
        lockCase.set("status", "1");
        DynamicObject row = lockCase.getDynamicObjectCollection("entryentity").addNew();
        row.set("entity", "E01");
        row.set("period", "FY2026.M02");
        SaveServiceHelper.save(new DynamicObject[]{lockCase});
        // The lock cache is taken after the lock case is saved, so it includes this case.
        IBgmdDataLockCache lock = BgmdDataLockService.getInstance().getDataLockCache(f.cache(), f.datasetId());

        List<Boolean> done = write(f, lock,
                at(f), new BigDecimal("100"),
                at(f, "Account=A0102"), "250.5",
                at(f, "Entity=E0102", "BudgetPeriod=FY2026.M02"), BigDecimal.ONE,
                at(f, "Entity=E0102"), new BigDecimal("1.12345678901234567891"),
                at(f, "Metric=Text"), 12345,
                at(f, "Entity=E0102", "Account=A0102"), new BigDecimal("1E30"),
                at(f, "Entity=E0102", "Account=A0102", "BudgetPeriod=FY2026.M03"), "-1E30");
        // Only the third cell is refused. Strings and an Integer are accepted as values.
        assertEquals(Arrays.asList(true, true, false, true, true, true, true), done);

        Map<Map<String, String>, Object> data = read(f, range("Metric=Money,Text"), null);
        // Six cells: seven writes minus the refused one.
        assertEquals(6, data.size());
        assertNum("100", data.get(at(f)));
        assertNum("250.5", data.get(at(f, "Account=A0102")));
        assertNull(data.get(at(f, "Entity=E0102", "BudgetPeriod=FY2026.M02")));
        // The 20-decimal input is rounded to 15 decimals, so 1.12345678901234567891 becomes
        // 1.123456789012346.
        assertNum("1.123456789012346", data.get(at(f, "Entity=E0102")));
        // On the Text metric the integer 12345 is stored as the string "12345".
        assertEquals("12345", data.get(at(f, "Metric=Text")));
        // 1E30 and -1E30 are clamped to 21 integer nines and 15 decimal nines rather than failing.
        assertNum("999999999999999999999.999999999999999", data.get(at(f, "Entity=E0102", "Account=A0102")));
        assertNum("-999999999999999999999.999999999999999",
                data.get(at(f, "Entity=E0102", "Account=A0102", "BudgetPeriod=FY2026.M03")));

        // null deletes; a fixed member fills the dimension the writer does not carry
        write(f, null, at(f), null);
        List<String> dims = new ArrayList<>(f.dimNumbers());
        dims.remove("Currency");
        try (BgmdOlapWriter w = dao.save(f.cache(), f.cubeNumber(), dims, null,
                Collections.singletonList(new FixMember("Currency", "USD")))) {
            w.addValue(new BGCell(at(f, "Account=A0102"), new BigDecimal("3")));
        }
        data = read(f, range("Metric=Money"), null);
        // The null write removed the at(f) cell; it is absent, not present with a null value.
        assertFalse(data.containsKey(at(f)));
        assertNum("3", data.get(at(f, "Account=A0102", "Currency=USD")));
        assertNum("250.5", data.get(at(f, "Account=A0102")));

        // A 601-character text is rejected with OlapFeildOverException, whose message must contain
        // "E0101 name".
        char[] longText = new char[601];
        Arrays.fill(longText, 'x');
        OlapFeildOverException e = assertThrows(OlapFeildOverException.class,
                () -> write(f, null, at(f, "Metric=Text"), new String(longText)));
        assertTrue(e.getMessage().contains("E0101 name"), e.getMessage());
    }

    @Test
    void readGivesValueThenMembersInTheSelectedOrder() {
        ModelFixture f = ModelFixture.create();
        // Four cells: E0101 and E0102 crossed with A0101 and A0102, holding 10, 20, 30 and 0.
        write(f, null, at(f), new BigDecimal("10"), at(f, "Account=A0102"), new BigDecimal("20"),
                at(f, "Entity=E0102"), new BigDecimal("30"), at(f, "Entity=E0102", "Account=A0102"), BigDecimal.ZERO);
        Model model = f.cache().getModelobj();
        List<String> rows = new ArrayList<>();
        // Only Entity and Account are limited. With Account selected before Entity, each row reads
        // value, Account, Entity.
        try (BgmdOlapReader r = dao.read(model, f.cubeNumber(), range("Entity=E0101,E0102", "Account=A0101"),
                Arrays.asList("Account", "Entity"), (OlapReadOption) null)) {
            while (r.hasNext()) {
                // Trailing zeros are stripped so scale does not change the strings, and the rows
                // are sorted because read order is not fixed.
                rows.add(Arrays.stream(r.next()).map(v -> v instanceof BigDecimal
                        ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v)).collect(Collectors.joining("|")));
            }
        }
        Collections.sort(rows);
        // Only the A0101 cells are in range: 10 at E0101 and 30 at E0102.
        assertEquals(Arrays.asList("10|A0101|E0101", "30|A0101|E0102"), rows);

        OlapReadOption opt = new OlapReadOption();
        // ExcludeNullOrDefault drops the zero cell, leaving three of the four.
        opt.setExcludeNullOrDefault(true);
        assertEquals(3, read(f, range("Metric=Money"), opt).size());
        opt = new OlapReadOption();
        // A distinct read on E0102 lists the member combinations that exist, with null values.
        opt.setUseDistinct(true);
        Map<Map<String, String>, Object> distinct = read(f, range("Entity=E0102"), opt);
        assertEquals(new LinkedHashSet<>(Arrays.asList(at(f, "Entity=E0102"), at(f, "Entity=E0102", "Account=A0102"))),
                distinct.keySet());
        assertNull(distinct.get(at(f, "Entity=E0102")));
    }

    @Test
    void readWithFunctionVirtualMembersReplaysSourceRowsUnderTheVirtualMember() {
        ModelFixture f = ModelFixture.create();
        write(f, null, at(f), new BigDecimal("5"), at(f, "Account=A0102"), new BigDecimal("7"));
        Map<String, Map<String, String>> virtual = new HashMap<>();
        // Account member A0101 is read as the virtual member A0101_FV.
        virtual.put("Account", Collections.singletonMap("A0101", "A0101_FV"));
        List<Closeable> closeables = new ArrayList<>();
        List<String> dims = f.dimNumbers();
        List<BGCell> cells = new ArrayList<>();
        // This overload also takes the dataset, the virtual map and a list it fills; exactly one
        // closeable is expected in it. Select dims, the virtual map and single calc are set on the
        // reader before iterating.
        try (BgmdOlapReader r = dao.read(f.cache().getModelobj(), f.cubeNumber(), range("Metric=Money"), dims,
                f.cache().getDataSet(f.datasetId()), virtual, closeables)) {
            r.setSelectDims(dims);
            r.setFunctionVirtualMap(virtual);
            r.setSingleCalc(true);
            while (r.hasNext()) {
                cells.add(BGCells.of(r.next(), dims));
            }
        }
        assertEquals(1, closeables.size());
        // Three rows: the two real cells, then a replay of the A0101 source row under A0101_FV.
        assertEquals(3, cells.size());
        BGCell replay = cells.get(2);
        assertEquals(at(f, "Account=A0101_FV"), replay.getMemberMap());
        assertNum("5", replay.getValue());
        Map<Map<String, String>, Object> real = new HashMap<>();
        cells.subList(0, 2).forEach(c -> real.put(c.getMemberMap(), c.getValue()));
        assertTrue(real.containsKey(at(f)));
        // The real A0101 cell comes back with a null value although 5 was written, while the
        // replay row carries the 5.
        assertNull(real.get(at(f)));
        assertNum("7", real.get(at(f, "Account=A0102")));
    }

    @Test
    void deleteClearsTheRangeAlongItsSmallestDimension() {
        ModelFixture f = ModelFixture.create();
        write(f, null, at(f), BigDecimal.ONE, at(f, "Account=A0102"), BigDecimal.ONE,
                at(f, "Entity=E0102"), BigDecimal.ONE, at(f, "BudgetPeriod=FY2026.M02"), BigDecimal.ONE);
        Model model = f.cache().getModelobj();
        // An empty range deletes nothing, so all four cells remain.
        dao.delete(model, f.cubeNumber(), new HashMap<>());
        assertEquals(4, read(f, range("Metric=Money"), null).size());

        // Only cells matching all three member lists are removed, namely at(f) and its A0102
        // neighbour. The E0102 and M02 cells survive.
        dao.delete(model, f.cubeNumber(), range("Account=A0101,A0102", "Entity=E0101", "BudgetPeriod=FY2026.M01"));
        assertEquals(Arrays.asList(at(f, "Entity=E0102"), at(f, "BudgetPeriod=FY2026.M02")).stream().collect(Collectors.toSet()),
                read(f, range("Metric=Money"), null).keySet());
    }

    @Test
    void calcRuleComputesOnTheServerAndReportsOverflow() {
        ModelFixture f = ModelFixture.create();
        write(f, null, at(f), new BigDecimal("4"), at(f, "Entity=E0102"), new BigDecimal("6"));
        Model model = f.cache().getModelobj();
        // A0102 becomes A0101 times 2 plus 1: 4*2+1 = 9 at E0101 and 6*2+1 = 13 at E0102.
        List<Pair<String, String>> rules = Collections.singletonList(
                new Pair<>("Account@A0102", "v('Account@A0101') * 2 + 1"));
        dao.calcRule(model, f.cubeNumber(), "Account", range("Account=A0101,A0102", "Entity=E0101,E0102"), rules, true);
        Map<Map<String, String>, Object> data = read(f, range("Account=A0102"), null);
        assertNum("9", data.get(at(f, "Account=A0102")));
        assertNum("13", data.get(at(f, "Entity=E0102", "Account=A0102")));

        // This rule is expected to fail with error code EB060001, and the earlier 9 at A0102 stays
        // unchanged.
        KDBizException e = assertThrows(KDBizException.class, () -> dao.calcRule(model, f.cubeNumber(), "Account",
                range("Entity=E0101"), Collections.singletonList(new Pair<>("Account@A0102", "v('Account@A0101') * 1E20")), false));
        assertEquals("EB060001", e.getErrorCode().getCode());
        assertNum("9", read(f, range("Account=A0102"), null).get(at(f, "Account=A0102")));
    }

    @Test
    void sandboxesAreCreatedListedAndDropped() {
        ModelFixture f = ModelFixture.create();
        Model model = f.cache().getModelobj();
        // A sandbox exists only after createSandbox and only under its own name; dropSandbox
        // removes it again.
        assertFalse(dao.existSandbox(model, f.cubeNumber(), "FMONEYANA7"));
        dao.createSandbox(model, f.cubeNumber(), "FMONEYANA7");
        assertTrue(dao.existSandbox(model, f.cubeNumber(), "FMONEYANA7"));
        assertFalse(dao.existSandbox(model, f.cubeNumber(), "FMONEYANA8"));
        dao.dropSandbox(model, f.cubeNumber(), "FMONEYANA7");
        assertFalse(dao.existSandbox(model, f.cubeNumber(), "FMONEYANA7"));
    }

    @Test
    void queryCommandInfoListsTheChangesOfTheViewLeavesNewestFirst() {
        ModelFixture f = ModelFixture.create();
        // This write happens before a trace id is set, so only the next write's three cells carry
        // it.
        write(f, null, at(f), new BigDecimal("1"));
        // Hex ff is 255, the value passed as the trace filter below.
        RequestContext.get().setTraceId("00000000000000ff");
        write(f, null, at(f), new BigDecimal("2"), at(f, "Account=A0102"), new BigDecimal("3"),
                at(f, "Entity=E0102"), new BigDecimal("4"));
        Map<String, Set<String>> members = new HashMap<>();
        // First leaves everywhere, with Entity and Account widened to E01 and A01 and Project
        // removed.
        f.firstLeaves().forEach((d, m) -> members.put(d, Collections.singleton(m)));
        members.put("Entity", Collections.singleton("E01"));
        members.put("Account", Collections.singleton("A01"));
        members.remove("Project");

        List<TransactionTraceInfo> trans = BgmdShrekDao.ShrekDB.queryCommandInfo(f.modelId(), f.busModelId(),
                f.datasetId(), members, null, null, 10, null);
        assertEquals(Arrays.asList("1", "2", "3"), trans.stream().map(t -> new BigDecimal(t.value.toString())
                .stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList()));
        assertEquals("2", new BigDecimal(trans.get(0).value.toString()).stripTrailingZeros().toPlainString());
        // Each entry's time must not be later than the one before it.
        for (int i = 1; i < trans.size(); i++) {
            assertFalse(trans.get(i).tranTime.after(trans.get(i - 1).tranTime));
        }

        // Trace filter 255 with limit 0 gives just the two changes from the traced write.
        List<TransactionTraceInfo> traced = BgmdShrekDao.ShrekDB.queryCommandInfo(f.modelId(), f.busModelId(),
                f.datasetId(), members, null, 255L, 0, null);
        assertEquals(2, traced.size());
        for (TransactionTraceInfo t : traced) {
            assertEquals("00000000000000ff", t.traceStr);
            // members is positional, entity first and account second; value 2 was written at A0101
            // and 3 at A0102.
            assertEquals("E0101", t.members[0]);
            assertEquals(new BigDecimal(t.value.toString()).intValue() == 2 ? "A0101" : "A0102", t.members[1]);
            assertTrue(t.command.contains("save"), t.command);
        }
        // An empty member map yields null rather than an empty list.
        assertNull(BgmdShrekDao.ShrekDB.queryCommandInfo(f.modelId(), f.busModelId(), f.datasetId(),
                new HashMap<>(), null, null, 3, null));

        ModelFixture bg = ModelFixture.create("7");
        // For the second fixture, a null dataset id is rejected with a KDBizException whose
        // message is compared exactly.
        KDBizException e = assertThrows(KDBizException.class, () -> BgmdShrekDao.ShrekDB.queryCommandInfo(bg.modelId(),
                bg.busModelId(), null, members, null, null, 3, null));
        assertEquals("数据集id不能为空。", e.getMessage());
    }
}
