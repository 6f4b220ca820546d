/*
 * Tests YearOnYear growth against the fixture model after adding last-year periods FY2025 and
 * FY2025.M01. expr builds the expression over one data row r1, with an optional BudgetPeriod and
 * lead and with FY2026 as the common period. getMetas then gives the prior-year periods to query.
 * calc takes a cell key, the cells keyed by entity and period, and each dimension's position in
 * the key. The expected result is (current − last year) / last year, and null when a cell is
 * missing or last year is zero.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

class YearOnYearTest {

    private static ModelFixture fx;

    /** last year's periods FY2025 > FY2025.M01 put into the fixture's BudgetPeriod tree */
    @BeforeAll
    static void model() {
        fx = ModelFixture.create();
        long rootId = fx.memberId("BudgetPeriod", "BudgetPeriod");
        // Saves FY2025 as a non-leaf at level 2 under the root, then FY2025.M01 as a leaf at level
        // 3 under it, using the returned id as the parent.
        long fy = period("FY2025", rootId, "BudgetPeriod!FY2025", 2, false);
        period("FY2025.M01", fy, "BudgetPeriod!FY2025!FY2025.M01", 3, true);
    }

    private static long period(String number, long parent, String longNumber, int level, boolean leaf) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject(SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
        m.set("id", DB.genGlobalLongId());
        m.set("model", fx.modelId());
        m.set("dimension", fx.dimId("BudgetPeriod"));
        m.set("number", number);
        m.set("name", number);
        m.set("longnumber", longNumber);
        m.set("parent", parent);
        m.set("level", level);
        m.set("isleaf", leaf);
        m.set("membersource", "2");
        SaveServiceHelper.save(new DynamicObject[]{m});
        // Returns the new id so that a child can name this member as its parent.
        return m.getLong("id");
    }

    private static YearOnYear expr(String period, String lead) {
        Map<String, String> metas = new HashMap<>();
        // With a null period, the row has no BudgetPeriod and the common member FY2026 applies,
        // which gives FY2025.
        if (period != null) {
            metas.put("BudgetPeriod", period);
        }
        Map<String, IDataRow> rows = new HashMap<>();
        rows.put("r1", new IDataRow() {
            public Map<String, String> getMetas() {
                return metas;
            }

            public String getLead() {
                return lead;
            }
        });
        YearOnYear yoy = new YearOnYear();
        yoy.getParams().add("r1");
        yoy.setDataRowMap(rows);
        yoy.setCommMemberMap(Collections.singletonMap("BudgetPeriod", "FY2026"));
        yoy.setModelCacheHelper(fx.cache());
        return yoy;
    }

    /**
     * Takes triples of entity, period and value. A null value gives a cell holding a null value,
     * and each cell is keyed by MembersKey(entity, period).
     */
    private static Map<MembersKey, IKDCell> cells(String... keyValue) {
        Map<MembersKey, IKDCell> cells = new HashMap<>();
        for (int i = 0; i < keyValue.length; i += 3) {
            KDCell cell = KDCell.of(new String[]{keyValue[i], keyValue[i + 1]});
            cell.setValue(KDValue.valueOf(keyValue[i + 2] == null ? null : new BigDecimal(keyValue[i + 2])));
            cells.put(new MembersKey(keyValue[i], keyValue[i + 1]), cell);
        }
        return cells;
    }

    /**
     * Positions of Entity and BudgetPeriod within a MembersKey.
     */
    private static final Map<String, Integer> INDEX = new HashMap<String, Integer>() {{
        put("Entity", 0);
        put("BudgetPeriod", 1);
    }};

    private static Set<String> periods(YearOnYear yoy) {
        Set<String> set = yoy.getMetas().get("BudgetPeriod");
        // A missing BudgetPeriod entry is read as no periods.
        return set == null ? Collections.emptySet() : set;
    }

    @Test
    void growsAgainstLastYear() {
        YearOnYear yoy = expr("FY2026.M01", null);
        assertEquals(Collections.singleton("FY2025.M01"), periods(yoy));
        Map<MembersKey, IKDCell> cells = cells("E0101", "FY2026.M01", "150", "E0101", "FY2025.M01", "100",
                "E0102", "FY2026.M01", "80", "E0102", "FY2025.M01", "0");
        // (150 − 100) / 100 = 0.5, with a scale of 15.
        assertEquals(0, new BigDecimal("0.5").compareTo(yoy.calc(new MembersKey("E0101", "FY2026.M01"), cells, INDEX)));
        assertEquals(15, yoy.calc(new MembersKey("E0101", "FY2026.M01"), cells, INDEX).scale());
        // E0102 has 0 last year, E0199 has no cells and the key is null, so each result is null.
        assertNull(yoy.calc(new MembersKey("E0102", "FY2026.M01"), cells, INDEX));
        assertNull(yoy.calc(new MembersKey("E0199", "FY2026.M01"), cells, INDEX));
        assertNull(yoy.calc(null, cells, INDEX));
    }

    @Test
    void shiftsByTheRowLeadAndThePeriodType() {
        YearOnYear led = expr("FY2026.M02", "-1");
        // Lead -1 moves M02 back to M01 before the year step, giving FY2025.M01.
        assertEquals(Collections.singleton("FY2025.M01"), periods(led));
        Map<MembersKey, IKDCell> cells = cells("E0101", "FY2026.M01", "90", "E0101", "FY2025.M01", "120");
        // The current value is read from the led period FY2026.M01: (90 − 120) / 120 = −0.25.
        assertEquals(0, new BigDecimal("-0.25").compareTo(led.calc(new MembersKey("E0101", "FY2026.M02"), cells, INDEX)));

        assertEquals(Collections.singleton("FY2025"), periods(expr(null, null)));
        // For FY2026.M03 and for the quarter FY2026.Q1 no prior period is expected, and calc then
        // returns null.
        assertTrue(periods(expr("FY2026.M03", null)).isEmpty());
        assertTrue(periods(expr("FY2026.Q1", null)).isEmpty());
        assertNull(expr("FY2026.M03", null).calc(new MembersKey("E0101", "FY2026.M03"), cells, INDEX));
    }
}
