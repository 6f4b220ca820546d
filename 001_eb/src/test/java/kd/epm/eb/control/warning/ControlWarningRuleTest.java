/*
 * Tests the budget control warning rule and its receiver lookup against a fixture model.
 * warningLines builds four budget balances with the balance helper and runs
 * ControlWarningRule.checkWarning with and without a rate condition. It then reads the warning
 * lines the rule writes into a bgc_warningreport object. defaultReceiverTakesOrgPersons feeds
 * ControlWarningReceiver.receiver hand-built maps and checks which person ids end up under which
 * receiver type.
 */
package kd.epm.eb.control.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BudgetBalance;

class ControlWarningRuleTest {

    @AfterEach
    void tearDown() {
        // Runs after each test, so whatever the fixture or the rule left in ModelCacheContext does
        // not reach the next test.
        ModelCacheContext.remove();
    }

    /**
     * Every balance sits on the same Entity, Version, Currency, Metric and Project members with
     * budget 100; only period, account and occupation vary. With budget 100 the rate read back
     * equals the occupation, as the check of 80 for occupation 80 shows.
     */
    private static BudgetBalance balance(BizModel model, String period, String account, String occ) {
        BudgetBalance b = new BudgetBalance(model);
        String[][] cell = {{"Entity", "E0101"}, {"Account", account}, {"BudgetPeriod", period}, {"Version", "V01"},
                {"Currency", "CNY"}, {"Metric", "Money"}, {"Project", "PJ01"}};
        for (String[] c : cell) {
            b.setMember(c[0], new Member(null, c[1], c[1]));
        }
        b.setBudgetAmount(new BigDecimal("100"));
        b.setOccupationAmount(new BigDecimal(occ));
        return b;
    }

    /** L4: monthly balances over the rate condition become warning lines; a year line only where its month line exists */
    @Test
    void warningLines() {
        ModelFixture fx = ModelFixture.create();
        BizModel model = new BizModel();
        model.setId(fx.modelId());
        model.setReportType("7");
        List<Dimension> dims = new ArrayList<>();
        for (String n : fx.dimNumbers()) {
            dims.add(Dimension.loadFormCache(fx.cache().getDimension(n)));
        }
        model.setDimension(dims);
        FilterCondition fc = new FilterCondition();
        // Only balances with a rate above 50 pass: of the occupations 160, 80, 10 and 90, every
        // one but FY2026.M02/A0102 at 10 qualifies.
        fc.setFilterRow(new ArrayList<>(Collections.singletonList(new SimpleFilterRow(ControlWarningConstant.RATE_PROPERTY, ">", "50"))));
        ControlWarningRule rule = new ControlWarningRule();
        // The condition is stored as the JSON of the FilterCondition, and getFilter must read it
        // back as non-null.
        rule.setCondition(SerializationUtils.toJsonString(fc));
        assertNotNull(rule.getFilter());

        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");
        report.set("model", fx.modelId());
        List<IBudgetBalance> balances = Arrays.asList(
                balance(model, "FY2026", "A0101", "160"), balance(model, "FY2026.M01", "A0101", "80"),
                balance(model, "FY2026.M02", "A0102", "10"), balance(model, "FY2026", "A0102", "90"));
        rule.checkWarning(new DynamicObjectCollection(), report, balances);
        DynamicObjectCollection lines = report.getDynamicObjectCollection(ControlWarningConstant.ENTRY);
        // Three balances pass, but FY2026/A0102 has no passing month line of its account. Only the
        // M01 line and the A0101 year line remain, month first although the year balance came
        // first in the list.
        assertEquals(2, lines.size());
        assertEquals(fx.memberId("BudgetPeriod", "FY2026.M01"), lines.get(0).getLong("period"));
        assertEquals(fx.memberId("BudgetPeriod", "FY2026"), lines.get(1).getLong("period"));
        assertEquals(fx.memberId("Account", "A0101"), lines.get(0).getLong("account"));
        // The Entity member goes to the orgunit field, while Project, which has no field of its
        // own, lands in the user-defined sub-entry.
        assertEquals(fx.memberId("Entity", "E0101"), lines.get(0).getLong("orgunit"));
        DynamicObjectCollection ud = lines.get(0).getDynamicObjectCollection(ControlWarningConstant.ENTRY_USERDEFINED);
        assertEquals(fx.memberId("Project", "PJ01"), ud.get(0).getLong("member"));
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject v : lines.get(0).getDynamicObjectCollection(ControlWarningConstant.ENTRY_VALUE)) {
            values.put(v.getString("type"), v.get("value"));
        }
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) values.get("rate")));

        // With no condition every balance passes, and each year balance then has a month line for
        // its account (M01 for A0101, M02 for A0102), so all four become lines.
        ControlWarningRule all = new ControlWarningRule();
        DynamicObject report2 = BusinessDataServiceHelper.newDynamicObject("bgc_warningreport");
        report2.set("model", fx.modelId());
        all.checkWarning(new DynamicObjectCollection(), report2, balances);
        assertEquals(4, report2.getDynamicObjectCollection(ControlWarningConstant.ENTRY).size());
        assertTrue(ControlWarningRule.checkIsYear("FY2026") && !ControlWarningRule.checkIsYear("FY2026.M01"));
    }

    @Test
    void defaultReceiverTakesOrgPersons() {
        // With a null argument the receiver falls back to the default type alone; bail maps key 1
        // to ids 10 and 11, and persons maps those to person ids.
        ControlWarningReceiver receiver = new ControlWarningReceiver(null);
        assertEquals(Collections.singleton(ControlWarningReceiver.RECEIVER_DEFAULT), receiver.getTypes());
        Map<Long, Set<Long>> bail = Collections.singletonMap(1L, new HashSet<>(Arrays.asList(10L, 11L)));
        Map<Long, Set<Long>> persons = new HashMap<>();
        persons.put(10L, new HashSet<>(Arrays.asList(100L, 101L)));
        persons.put(11L, Collections.singleton(102L));
        Map<String, List<Long>> out = new HashMap<>();
        receiver.receiver(1L, out, ControlWarningReceiver.RECEIVER_DEFAULT, bail, persons);
        // The budget-type call and the call with a null id add nothing: out ends with the default
        // key alone, holding 100, 101 and 102.
        receiver.receiver(1L, out, ControlWarningReceiver.RECEIVER_BUDGET, bail, persons);
        receiver.receiver(null, out, ControlWarningReceiver.RECEIVER_DEFAULT, bail, persons);
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L, 102L)), new HashSet<>(out.get(ControlWarningReceiver.RECEIVER_DEFAULT)));
        assertEquals(1, out.size());
    }
}
