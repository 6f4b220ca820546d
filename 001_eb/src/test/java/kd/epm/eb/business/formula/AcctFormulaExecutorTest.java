/*
 * Feeds batches of account formulas to AcctFormulaExecutor and checks each formula's result by
 * key. Cells are saved into the fixture cube first. Each formula lists a model number and a
 * dataset number followed by "Dimension@Member" entries. The FormulaParam supplies any entity and
 * period a formula leaves out.
 */
package kd.epm.eb.business.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.formula.FormulaParam;
import kd.epm.eb.common.formula.FormulaResult;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

class AcctFormulaExecutorTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Builds a cell at the fixture's first leaves with the account replaced. The LinkedHashMap
     * keeps the dimension order of firstLeaves.
     */
    private static BGCell cell(ModelFixture fx, String account, String value) {
        Map<String, String> m = new LinkedHashMap<>(fx.firstLeaves());
        m.put("Account", account);
        return new BGCell(m, new BigDecimal(value));
    }

    /**
     * Builds a formula whose first two items are the model and dataset numbers, followed by fixed
     * members for every dimension except Entity and BudgetPeriod. Any extra entries are appended
     * at the end.
     */
    private static List<String> formula(ModelFixture fx, String account, String... more) {
        List<String> p = new ArrayList<>(Arrays.asList(fx.modelNumber(), fx.datasetNumber(), "Account@" + account,
                "Version@V01", "Currency@CNY", "DataType@Budget", "ChangeType@CurrentPeriod", "AuditTrail@ATNone",
                "Metric@Money", "InternalCompany@ICNone"));
        p.addAll(Arrays.asList(more));
        return p;
    }

    /** E1: each formula gets its cell's value; org and period come from the parameter; bad members and models give errors */
    @Test
    void executeBudFormulas() {
        ModelFixture fx = ModelFixture.create();
        List<BGCell> cells = new ArrayList<>();
        cells.add(cell(fx, "A0101", "120.5"));
        cells.add(cell(fx, "A0102", "30"));
        OlapManager.getInstance().saveList(new SaveRequest(fx.modelId(), fx.datasetId(), cells));

        Map<String, List<String>> formulas = new HashMap<>();
        formulas.put("f1", formula(fx, "A0101"));
        formulas.put("f2", formula(fx, "A0102"));
        // f3 states Entity E0101 and FY2026.M01 itself, the same as the parameter's, so it must
        // equal f2.
        formulas.put("f3", formula(fx, "A0102", "Entity@E0101", "BudgetPeriod@FY2026.M01"));
        // An unknown account member yields an error text that names Account, and an unknown model
        // yields a negative result type.
        formulas.put("bad", formula(fx, "NOPE"));
        formulas.put("model", Arrays.asList("NOMODEL", "DS"));
        Map<String, FormulaResult> res = AcctFormulaExecutor.executeBatch(formulas,
                new FormulaParam("VBud", "E0101", "FY2026.M01"));
        // Values are compared through compareTo on their string form, so 120.5 matches regardless
        // of scale.
        assertEquals(0, new BigDecimal("120.5").compareTo(new BigDecimal(res.get("f1").getV().toString())));
        assertEquals(0, new BigDecimal("30").compareTo(new BigDecimal(res.get("f2").getV().toString())));
        assertEquals(res.get("f2").getV(), res.get("f3").getV());
        assertTrue(String.valueOf(res.get("bad").getV()).contains("Account"), String.valueOf(res.get("bad").getV()));
        assertTrue(res.get("model").getType() < 0);

        Map<String, List<String>> other = new HashMap<>();
        other.put("f1", formula(fx, "A0101"));
        // With "GL" in place of "VBud" in the parameter, the batch returns an empty map.
        assertTrue(AcctFormulaExecutor.executeBatch(other, new FormulaParam("GL", "E0101", "FY2026.M01")).isEmpty());
    }
}
