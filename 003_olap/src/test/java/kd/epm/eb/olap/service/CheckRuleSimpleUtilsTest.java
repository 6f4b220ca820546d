/*
 * Checks how CheckRuleSimpleUtils.check classifies a rule over a member range, in light of the
 * data locks. The possible outcomes are OlapCalc, AlgoCalc, PartDataLock and AllDataLock. The
 * model, rule, range and lock helpers come from OlapManagerTest. Each test creates its own model,
 * so locks saved in one test do not reach another.
 */
package kd.epm.eb.olap.service;

import static kd.epm.eb.olap.service.OlapManagerTest.lock;
import static kd.epm.eb.olap.service.OlapManagerTest.model;
import static kd.epm.eb.olap.service.OlapManagerTest.range;
import static kd.epm.eb.olap.service.OlapManagerTest.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

class CheckRuleSimpleUtilsTest {

    /**
     * Fetches the lock checker for the fixture's model and dataset at each call, so locks saved
     * between calls take part in the next check.
     */
    private static CheckResult check(ModelFixture f, RuleDto rule, Map<String, Set<String>> range, boolean notLeafMode) {
        return CheckRuleSimpleUtils.check(f.cache(), rule, range,
                DataLockService.getInstance().getChecker(f.modelId(), f.datasetId()), notLeafMode);
    }

    @Test
    void aSimpleRuleGoesToTheOlapServerUnlessItsRangeIsLocked() {
        ModelFixture f = model();
        // Rule R1 has left side A0101, with k1 pointing to A0102 and k2 pointing to A0101.
        RuleDto r = rule(f, "R1", "MBR:[L]=MBR:[k1]*2+MBR:[k2]", "A0101", "k1", "A0102", "k2", "A0101");
        Map<String, Set<String>> range = range(f, "BudgetPeriod=FY2026.M01,FY2026.M02", "Entity=E0101,E0102");
        // With no lock, the simple formula goes to OlapCalc.
        assertEquals(CheckResult.OlapCalc, check(f, r, range, false));
        // The lock on E01 and M02 covers E01's descendants, so it hits the M02 half of the range
        // with E0101 and E0102, and the result is a partial lock.
        lock(f, "E01", "FY2026.M02");
        assertEquals(CheckResult.PartDataLock, check(f, r, range, false));
        // The lock case is for V01, so a range on V02 is unaffected and the rule goes back to
        // OlapCalc.
        assertEquals(CheckResult.OlapCalc, check(f, r, range(f, "Version=V02"), false));
        // Once M01 is also locked for Entity, both periods of the range are locked, so the result
        // is AllDataLock.
        lock(f, "Entity", "FY2026.M01");
        assertEquals(CheckResult.AllDataLock, check(f, r, range, false));
    }

    @Test
    void leafFeatureFunctionsOffsetsAndFormulaTextNeedTheMdxEngine() {
        ModelFixture f = model();
        Map<String, Set<String>> range = range(f);
        RuleDto r = rule(f, "R1", "MBR:[L]=MBR:[k1]", "A0101", "k1", "A0102");
        // With LeafFeature ALL, the result is AlgoCalc unless notLeafMode is true, which gives
        // OlapCalc. With NOTLEAF the results become AllDataLock and AlgoCalc respectively.
        r.setLeafFeature(LeafFeature.ALL);
        assertEquals(CheckResult.AlgoCalc, check(f, r, range, false));
        assertEquals(CheckResult.OlapCalc, check(f, r, range, true));
        r.setLeafFeature(LeafFeature.NOTLEAF);
        assertEquals(CheckResult.AllDataLock, check(f, r, range, false));
        assertEquals(CheckResult.AlgoCalc, check(f, r, range, true));

        // Each of these formulas, including the mixed-case iF, must force AlgoCalc. The message
        // argument names the formula if an assertion fails.
        String[] formulas = {"MBR:[L]=@Max(MBR:[k1],0)", "MBR:[L]=PeriodShift(MBR:[k1])", "MBR:[L]=iF(MBR:[k1]>0,1,0)",
                "MBR:[L]=@DateDif(MBR:[k1],MBR:[k1],'D')"};
        for (String formula : formulas) {
            assertEquals(CheckResult.AlgoCalc, check(f, rule(f, "R2", formula, "A0101", "k1", "A0102"), range, false), formula);
        }
        r = rule(f, "R3", "MBR:[L]=MBR:[k1]", "A0101", "k1", "A0102");
        // An offset of -1 on right item k1 is enough to force AlgoCalc.
        r.getOffsetMap().put("k1", -1);
        assertEquals(CheckResult.AlgoCalc, check(f, r, range, false));
        r = rule(f, "R4", "MBR:[L]=MBR:[k1]", "A0101", "k1", "A0102");
        // A non-empty list of rule functions forces AlgoCalc.
        r.setFunctions(Collections.singletonList(new RuleFunction()));
        assertEquals(CheckResult.AlgoCalc, check(f, r, range, false));
        r = rule(f, "R5", "MBR:[L]=MBR:[k1]", "A0101", "k1", "A0102");
        // A rule whose dataset differs from the checked dataset also gets AlgoCalc.
        r.setDataSetId(f.datasetId() + 1);
        assertEquals(CheckResult.AlgoCalc, check(f, r, range, false));
    }
}
