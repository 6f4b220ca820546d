/*
 * Exercises AdjustBillValidator end to end on saved fixture bills. It checks single-bill
 * validation on submit and save, how control parameters relax the rules or make them fail, batch
 * validation, and validation of a form data model restricted to chosen rows. Bills, members and
 * control parameters are built with the static helpers of AdjustSubmitOpTest.
 */
package kd.epm.eb.business.adjust;

import static kd.epm.eb.business.adjust.AdjustSubmitOpTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J3: AdjustBillValidator (row dimensions, dimension rules, bills already in flight). */
class AdjustBillValidatorTest {

    /**
     * Clears the thread's model cache so members cached for one fixture model do not carry into
     * the next test.
     */
    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Fails the test unless validation throws KDBizException, and returns its message for content
     * checks.
     */
    private static String error(DynamicObject bill, String opType) {
        return assertThrows(KDBizException.class, () -> AdjustBillValidator.singleValidate(bill, opType)).getMessage();
    }

    @Test
    void singleValidateChecksRowsMembersAndBillsInFlight() {
        ModelFixture f = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        DynamicObject ok = bill(f, "V-1", "A", "1", "E0101,A0101,FY2026.M01,-5", "E0101,A0102,FY2026.M01,5");
        assertDoesNotThrow(() -> AdjustBillValidator.singleValidate(ok, "submit"));
        // Both rows share entity, account and period, so the first two rows clash.
        DynamicObject same = bill(f, "V-2", "A", "1", "E0102,A0101,FY2026.M02,-5", "E0102,A0101,FY2026.M02,5");
        assertTrue(error(same, "save").contains("V-2第1行与第2行的维度组合相同"));
        // E01 exists, but as a parent of E0101 and E0102 it fails the leaf check on row 2.
        DynamicObject parent = bill(f, "V-3", "A", "1", "E0102,A0101,FY2026.M03,-5", "E01,A0102,FY2026.M03,5");
        assertTrue(error(parent, "save").contains("V-3第2行维度Entity的成员E01不是明细成员"));

        // V-4 is saved in status B with the same dimensions as ok's first row, so it counts as in
        // flight: submit then fails naming V-4, while save still passes, which shows the in-flight
        // check runs only on submit.
        bill(f, "V-4", "B", "1", "E0101,A0101,FY2026.M01,-7");
        assertTrue(error(ok, "submit").contains("在途单据V-4"));
        assertDoesNotThrow(() -> AdjustBillValidator.singleValidate(ok, "save"));
    }

    @Test
    void controlParametersRelaxOrBreakTheRules() {
        ModelFixture f = ModelFixture.create();
        // allow_samedim and allow_onorderbill turn off the row-duplicate and in-flight checks, so
        // a bill with duplicate rows that also matches P-0 still submits.
        params(f, true, "eb_adjust", "{\"adjust_small\":{\"number\":\"AT01\"},\"allow_samedim\":true,\"allow_onorderbill\":true}");
        bill(f, "P-0", "B", "1", "E0101,A0101,FY2026.M01,-7");
        DynamicObject same = bill(f, "P-1", "A", "1", "E0101,A0101,FY2026.M01,-5", "E0101,A0101,FY2026.M01,5");
        assertDoesNotThrow(() -> AdjustBillValidator.singleValidate(same, "submit"));

        ModelFixture g = ModelFixture.create();
        params(g, true, "eb_redistribute", "{\"adjust_small\":{\"number\":\"AT09\"}}");
        // AT09 is not a member of the fixture's audit trail, so the rule check fails before any
        // row is examined.
        assertEquals("控制参数中的审计轨迹成员AT09不存在。", error(bill(g, "P-2", "A", "2", "E0101,A0101,FY2026.M01,-5"), "save"));
        // With billtype 1 under these parameters, the message names EntityInput instead of the
        // AT09 set for adjust_small, so the audit-trail member looked up depends on the bill type.
        assertEquals("控制参数中的审计轨迹成员EntityInput不存在。", error(bill(g, "P-3", "A", "1", "E0101,A0101,FY2026.M01,-5"), "save"));
    }

    @Test
    void batchValidateDropsFailingBills() {
        ModelFixture f = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        DynamicObject good = bill(f, "B-1", "A", "1", "E0101,A0101,FY2026.M01,-5");
        // The two rows of B-2 share all dimensions, so only B-2 fails.
        DynamicObject bad = bill(f, "B-2", "A", "1", "E0102,A0102,FY2026.M02,-5", "E0102,A0102,FY2026.M02,-1");
        DynamicInfoCollection infos = new DynamicInfoCollection("bills", new String[]{"billId", "billno"});
        infos.addInfo(String.valueOf(good.getLong("id")), "B-1");
        infos.addInfo(String.valueOf(bad.getLong("id")), "B-2");
        List<DynamicInfoCollection.InfoObject> list = new ArrayList<>(infos.getValues());
        List<String> errors = new ArrayList<>();

        // Failing bills are removed from the list in place, and their messages are appended to
        // errors.
        AdjustBillValidator.batchValidate(list, errors);

        assertEquals(1, list.size());
        assertEquals("B-1", list.get(0).getValueByPropName("billno"));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("B-2"));
    }

    @Test
    void dataModelValidationUsesCompletedRowsAndPeriodColumns() {
        ModelFixture f = ModelFixture.create();
        params(f, true, "eb_adjust", AT01);
        // Rows 0 and 1 are identical and row 2 differs; the index set passed to singleValidate
        // picks which rows are checked, so {0, 2} passes and {0, 1} reports the duplicate.
        DynamicObject bill = bill(f, "D-1", "A", "1", "E0101,A0101,FY2026.M01,0", "E0101,A0101,FY2026.M01,0",
                "E0102,A0102,FY2026.M01,0");
        for (String period : Arrays.asList("FY2026.M01", "FY2026.M02")) {
            bill.getDynamicObjectCollection("budgetperiods").addNew().set("budgetperiod", member(f, "BudgetPeriod", period));
        }
        bill.getDynamicObjectCollection("adjdetailentity").forEach(row -> row.set("adjustdata1", BigDecimal.ONE));
        FormDataModel model = new FormDataModel(bill);

        assertDoesNotThrow(() -> AdjustBillValidator.singleValidate(model, new HashSet<>(Arrays.asList(0, 2)), "save"));
        assertTrue(assertThrows(KDBizException.class, () -> AdjustBillValidator.singleValidate(model,
                new HashSet<>(Arrays.asList(0, 1)), "save")).getMessage().contains("维度组合相同"));
    }
}
