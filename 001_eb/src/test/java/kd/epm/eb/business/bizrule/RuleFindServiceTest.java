/*
 * Tests rule lookup for data cells. Each test builds its own fixture model and saves three enabled
 * rule sets on it. Cells are then built from the fixture's first leaf members, with chosen
 * dimensions swapped, and checked for whether a rule covers them and which rule number matches.
 * tearDown clears the thread's model cache context after every test, so cached model data from one
 * fixture does not reach the next. The last test calls the per-dimension scope relation check
 * directly with plain maps.
 */
package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

class RuleFindServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Saves one enabled rule set (status "1") bound to the fixture's model, business model and
     * dataset. range is stored as the execute range (LEAF, NOTLEAF or ALL in these tests), left as
     * the MDX left-hand side, and hasNotParam as "0" or "1".
     */
    private static void rule(ModelFixture fx, String number, String range, String left, String hasNotParam) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
        r.set("number", number);
        r.set("name", number);
        r.set("model", fx.modelId());
        r.set("bizctrlrangeid", fx.busModelId());
        r.set("datasetid", fx.datasetId());
        r.set("status", "1");
        r.set("executerange", range);
        r.set("mdxleft", left);
        r.set("ifhasnotparam", hasNotParam);
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    /**
     * R1 targets the tuple A0101 with V01 at leaf level, R2 the parent A01 at non-leaf level, and
     * R3 A0102 at leaf level with ifhasnotparam "1". The tests below expect findRuleByCell to
     * return R3 but checkCellDetailHasRule not to count it.
     */
    private static ModelFixture withRules() {
        ModelFixture fx = ModelFixture.create();
        rule(fx, "R1", "LEAF", "([Account].[A0101],[Version].[V01])", "0");
        rule(fx, "R2", "NOTLEAF", "[Account].[A01]", "0");
        rule(fx, "R3", "LEAF", "[Account].[A0102]", "1");
        return fx;
    }

    /**
     * Starts from the fixture's first leaf of every dimension and then applies the
     * dimension/member pairs in order, so cell(fx, "Version", "V02") keeps every leaf but Version.
     * An odd number of varargs throws ArrayIndexOutOfBoundsException at dimMember[i + 1].
     */
    private static Map<String, String> cell(ModelFixture fx, String... dimMember) {
        Map<String, String> cell = new LinkedHashMap<>(fx.firstLeaves());
        for (int i = 0; i < dimMember.length; i += 2) {
            cell.put(dimMember[i], dimMember[i + 1]);
        }
        return cell;
    }

    @Test
    void findsRulesOfCells() {
        ModelFixture fx = withRules();
        RuleFindService s = RuleFindService.getInstance();
        assertTrue(s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), cell(fx)));
        // Changing only Version to V02 takes the cell out of R1's tuple, and no other rule covers
        // it.
        assertFalse(s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), cell(fx, "Version", "V02")));
        assertFalse(s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), cell(fx, "Account", "A0102")));
        // No rule names Entity, so setting E01 keeps R1's match; adding V02 as well loses it
        // again.
        assertTrue(s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), cell(fx, "Entity", "E01")));
        assertFalse(s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), cell(fx, "Entity", "E01", "Version", "V02")));

        assertEquals("R1", s.findRuleByCell(fx.modelId(), fx.datasetId(), null, cell(fx)).getNumber());
        assertEquals("R3", s.findRuleByCell(fx.modelId(), fx.datasetId(), null, cell(fx, "Account", "A0102")).getNumber());
        // A01 is named only by R2, the NOTLEAF rule.
        assertEquals("R2", s.findRuleByCell(fx.modelId(), fx.datasetId(), null, cell(fx, "Account", "A01")).getNumber());
        assertNull(s.findRuleByCell(fx.modelId(), fx.datasetId(), null, cell(fx, "Version", "V02")));
        // CommonCheckUtil.checkRules on the model cache is expected to agree with
        // checkCellDetailHasRule for the same two cells.
        assertTrue(CommonCheckUtil.checkRules(fx.cache(), cell(fx)));
        assertFalse(CommonCheckUtil.checkRules(fx.cache(), cell(fx, "Version", "V02")));

        // Removing a dimension from the cell makes both lookups throw KDBizException, and the
        // message names the missing dimension.
        Map<String, String> missing = cell(fx);
        missing.remove("Currency");
        KDBizException e = assertThrows(KDBizException.class,
                () -> s.checkCellDetailHasRule(fx.modelId(), fx.datasetId(), missing));
        assertTrue(e.getMessage().contains("Currency not found"));
        assertThrows(KDBizException.class, () -> s.findRuleByCell(fx.modelId(), fx.datasetId(), null, missing));
    }

    @Test
    void findsNotLeafRulesByScope() {
        ModelFixture fx = withRules();
        // R4 uses range ALL on A0102. With scope {A01, A0102}, R2 and R4 are expected but not R3,
        // so a LEAF rule is left out even though its member is in scope. The result is sorted
        // because its order is not asserted.
        rule(fx, "R4", "ALL", "[Account].[A0102]", "0");
        Map<String, Set<String>> scope = new HashMap<>();
        scope.put("Account", new HashSet<>(Arrays.asList("A01", "A0102")));
        List<String> found = RuleFindService.getInstance().findNotLeafRuleByScope(fx.cache(), fx.datasetId(), scope)
                .stream().map(RuleDto::getNumber).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("R2", "R4"), found);
        // R1 names A0101 but is a LEAF rule, so a scope of only A0101 finds nothing.
        scope.put("Account", Collections.singleton("A0101"));
        assertTrue(RuleFindService.getInstance().findNotLeafRuleByScope(fx.cache(), fx.datasetId(), scope).isEmpty());
    }

    @Test
    void relatesScopesPerDimension() {
        RuleRelationService r = RuleRelationService.getInstance();
        List<String> dims = Arrays.asList("Account", "Entity");
        Map<String, Set<String>> data = new HashMap<>();
        data.put("Account", new HashSet<>(Arrays.asList("A1", "A2")));
        data.put("Entity", Collections.singleton("E1"));
        Map<String, Set<String>> rule = new HashMap<>();
        rule.put("Account", new HashSet<>(Arrays.asList("A2", "A3")));
        // Only Account is restricted on the rule side, and it shares A2 with the data, so the
        // scopes relate even though the rule lists no Entity.
        assertTrue(r.checkRelate(data, rule, dims));
        rule.put("Entity", Collections.singleton("E2"));
        // Entity E2 on the rule does not meet E1 in the data, so the relation fails. Limiting the
        // dimension list to Account ignores Entity and relates again.
        assertFalse(r.checkRelate(data, rule, dims));
        assertTrue(r.checkRelate(data, rule, Collections.singletonList("Account")));
    }
}
