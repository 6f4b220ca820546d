/*
 * Tests OffsetHelper. It turns eb_offsetentry records into BgData cells with amounts negated,
 * merges rows that share a cell, and writes them to OLAP. It also checks write permission per
 * member, validates an offset rule's debit and credit accounts, and reads an offset rule catalog's
 * assist dimensions. Each test builds a model whose A0101 and A0102 belong to the fixture dataset
 * with opposite drcrdirect, plus unsaved offset entries with fixed members. OLAP values are read
 * back through SliderDataServiceTest.value. tearDown clears the model cache and calls initContext
 * again, because one test switches the current user.
 */
package kd.epm.eb.business.combinoffset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.query.SliderDataServiceTest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.testkit.ModelFixture;

class OffsetHelperTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
        ModelFixture.initContext();
    }

    /** accounts belong to the fixture's dataset; A0102 is a credit account */
    private static ModelFixture model() {
        ModelFixture fx = ModelFixture.create();
        for (String acc : new String[]{"A0101", "A0102"}) {
            DynamicObject a = member(fx, "Account", acc);
            a.set("dataset", fx.datasetId());
            // Each account is saved after its fields are set, so the cache built by fx.cache()
            // afterwards sees the dataset and direction.
            a.set("drcrdirect", "A0102".equals(acc) ? "-1" : "1");
            SaveServiceHelper.save(new DynamicObject[]{a});
        }
        return fx;
    }

    private static DynamicObject member(ModelFixture fx, String dim, String number) {
        return BusinessDataServiceHelper.loadSingle(fx.memberId(dim, number),
                SysDimensionEnum.getMemberTreemodelByNumber(dim));
    }

    /**
     * accountAmounts alternates an account number and an amount, and each pair adds one entry row
     * with amountqty fixed at 2. The amount goes through toString, so an int 100 becomes
     * BigDecimal 100. A null metricQty leaves out the quantity metric, and a null project leaves
     * selfdim1 unset.
     */
    private static DynamicObject offset(ModelFixture fx, String metricQty, String project, Object... accountAmounts) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
        o.set("model", BusinessDataServiceHelper.loadSingle(fx.modelId(), "epm_model"));
        String[][] dims = {{"version", "Version", "V01"}, {"datatype", "DataType", "Budget"},
                {"period", "BudgetPeriod", "FY2026.M01"}, {"audittrail", "AuditTrail", "ATNone"},
                {"currency", "Currency", "CNY"}, {"changetype", "ChangeType", "CurrentPeriod"},
                {"offsetorg", "Entity", "E0101"}, {"metric", "Metric", "Money"}};
        for (String[] d : dims) {
            o.set(d[0], member(fx, d[1], d[2]));
        }
        if (metricQty != null) {
            o.set("metricqty", member(fx, "Metric", metricQty));
        }
        if (project != null) {
            DynamicObject pj = member(fx, "Project", project);
            // The Project dimension record is attached to the member before the member fills the
            // selfdim1 field.
            pj.set("dimension", BusinessDataServiceHelper.loadSingle(fx.dimId("Project"), "epm_dimension"));
            o.set("selfdim1", pj);
        }
        for (int i = 0; i < accountAmounts.length; i += 2) {
            DynamicObject row = o.getDynamicObjectCollection("entryentity").addNew();
            row.set("account", member(fx, "Account", (String) accountAmounts[i]));
            row.set("amount", new BigDecimal(accountAmounts[i + 1].toString()));
            row.set("amountqty", new BigDecimal("2"));
        }
        return o;
    }

    @Test
    void writesReversedOffsetEntriesToOlap() {
        ModelFixture fx = model();
        IModelCacheHelper mc = fx.cache();
        // Three rows give three BgData, each with its amount negated (100 becomes -100).
        // InternalCompany, which the entry does not set, is filled with ICNone, and the dataset
        // comes from the account.
        List<BgData> data = OffsetHelper.getBgDataFromOffsetEntryObjects(Collections.singletonList(
                offset(fx, null, null, "A0101", 100, "A0102", 40, "A0101", 20)), mc);
        assertEquals(3, data.size());
        assertEquals(new BigDecimal("-100"), data.get(0).getValue());
        assertEquals("ICNone", data.get(0).getMemberMap().get("InternalCompany"));
        assertEquals(Long.valueOf(fx.datasetId()), data.get(0).getDatasetId());

        // The two A0101 rows share a cell and merge, leaving two; Project, also unset, is filled
        // with PJNone. After the save, A0101 reads -100 + -20 = -120 and A0102 reads -40.
        List<BgData> merged = OffsetHelper.mergeBgdatas(data, mc);
        assertEquals(2, merged.size());
        assertEquals("PJNone", merged.get(0).getMemberMap().get("Project"));
        OffsetHelper.saveBgdataToOlap(merged, mc);
        assertEquals(new BigDecimal("-120"), SliderDataServiceTest.value(fx, null, "A0101"));
        assertEquals(new BigDecimal("-40"), SliderDataServiceTest.value(fx, null, "A0102"));
        // Passes a null cache at both steps. A0102's -15 becomes 15, and OLAP then reads 15, not
        // -40 + 15 = -25, so the save is expected to replace the stored value. A0101 keeps -120.
        OffsetHelper.mergeBgdatasAndSaveToOlap(OffsetHelper.getBgDataFromOffsetEntryObjects(
                Collections.singletonList(offset(fx, null, null, "A0102", -15)), null), null);
        assertEquals(new BigDecimal("15"), SliderDataServiceTest.value(fx, null, "A0102"));
        assertEquals(new BigDecimal("-120"), SliderDataServiceTest.value(fx, null, "A0101"));

        // An empty entry list gives null, not an empty list.
        assertNull(OffsetHelper.getBgDataFromOffsetEntryObjects(Collections.emptyList(), mc));

        // With no permission rows, the fixture's user is expected to pass.
        assertTrue(OffsetHelper.validatePermission(merged, DataPermTypeEnum.WRITE, mc).isEmpty());
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("eb_dimmembperm");
        perm.set("model", fx.modelId());
        perm.set("dimension", fx.dimId("Account"));
        perm.set("user", 2000002L);
        perm.set("member", fx.memberId("Account", "A0101"));
        perm.set("permval", 2);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        // The saved row is for A0101, yet after the switch to user 2000002, validation with a null
        // cache is expected to report only A0102 under Account.
        RequestContext.get().setCurrUserId(2000002L);
        RequestContext.get().setUserId("2000002");
        assertEquals(Collections.singletonMap("Account", Collections.singleton("A0102")),
                OffsetHelper.validatePermission(merged, DataPermTypeEnum.WRITE, null));
    }

    @Test
    void splitsQuantityAndTakesSelfDimensions() {
        ModelFixture fx = model();
        // One row with quantity metric Text and project PJ01 gives two BgData: the amount on
        // Money, and the quantity 2 negated to -2 on Text, both with PJ01.
        List<BgData> data = OffsetHelper.getBgDataFromOffsetEntryObjects(Collections.singletonList(
                offset(fx, "Text", "PJ01", "A0101", 10)), fx.cache());
        assertEquals(2, data.size());
        assertEquals("Money", data.get(0).getMemberMap().get("Metric"));
        assertEquals("Text", data.get(1).getMemberMap().get("Metric"));
        assertEquals(new BigDecimal("-2"), data.get(1).getValue());
        assertEquals("PJ01", data.get(1).getMemberMap().get("Project"));

        BgData partial = new BgData(fx.modelId());
        partial.setMember("Account", "A0101");
        // Only the listed dimensions missing from the map are expected to be filled; Project gets
        // PJNone with a null cache.
        OffsetHelper.accomplishMembers(partial, new java.util.HashSet<>(Arrays.asList("Account", "Project")), null);
        assertEquals("PJNone", partial.getMemberMap().get("Project"));
    }

    @Test
    void validatesRulesAndReadsAssistDims() {
        ModelFixture fx = model();
        IModelCacheHelper mc = fx.cache();
        AccountMember debit = (AccountMember) mc.getMember("Account", fx.memberId("Account", "A0101"));
        AccountMember credit = (AccountMember) mc.getMember("Account", fx.memberId("Account", "A0102"));
        OffsetRule rule = new OffsetRule();
        rule.setNumber("OR1");
        rule.setSenderAccounts(Collections.singletonList(debit));
        rule.setRecvAccounts(Collections.singletonList(credit));
        // With USEBIG, a debit sender and a credit receiver pass, and a debit receiver fails.
        rule.setVarhandle(VarhandleEnum.USEBIG);
        assertTrue(OffsetHelper.validateRule(rule));
        rule.setRecvAccounts(Collections.singletonList(debit));
        assertFalse(OffsetHelper.validateRule(rule));
        // With SPECIFYACCOUNT, all-credit senders pass against a debit receiver, while mixed
        // senders or null senders give false. A null varhandle throws, and the message ends with
        // the rule number.
        rule.setVarhandle(VarhandleEnum.SPECIFYACCOUNT);
        rule.setSenderAccounts(Arrays.asList(credit, credit));
        assertTrue(OffsetHelper.validateRule(rule));
        rule.setSenderAccounts(Arrays.asList(credit, debit));
        assertFalse(OffsetHelper.validateRule(rule));
        rule.setSenderAccounts(null);
        assertFalse(OffsetHelper.validateRule(rule));
        rule.setSenderAccounts(Collections.singletonList(debit));
        rule.setVarhandle(null);
        KDBizException e = assertThrows(KDBizException.class, () -> OffsetHelper.validateRule(rule));
        assertTrue(e.getMessage().endsWith("in OffsetRule OR1"));

        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("eb_offsetrulecatalog");
        catalog.set("model", fx.modelId());
        catalog.set("busmodel", fx.busModelId());
        catalog.set("level", 2);
        // The stored list has an empty item and a repeated Project. The expected result drops the
        // empty item and the repeat and keeps first-seen order. A business model with no catalog
        // gives null.
        catalog.set("assistdim", "Project,,Project,Entity");
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        assertEquals(Arrays.asList("Project", "Entity"), OffsetHelper.getAssistDims(fx.modelId(), fx.busModelId()));
        assertNull(OffsetHelper.getAssistDims(fx.modelId(), 0L));
    }
}
