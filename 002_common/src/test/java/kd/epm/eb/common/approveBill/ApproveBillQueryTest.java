/*
 * Tests ApproveBillQuery against approve bills and report-process rows stored on the
 * ReportProcessTestBase fixture (model, period, data type, version, org view and entities E01,
 * E0101, E0102). It covers finding the bills of an org by a mode number and a flag, loading a
 * bill's submit dimensions and finding bills that match them, mapping bill statuses to
 * report-process statuses, and deciding whether a report process is locked for editing. setUp runs
 * before each test, so every test starts from the same three bills.
 */
package kd.epm.eb.common.approveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessTestBase;

class ApproveBillQueryTest extends ReportProcessTestBase {

    private final ApproveBillQuery query = ApproveBillQuery.getInstance();
    /**
     * root is the top member of the Entity dimension; t1 is the template every bill entry and
     * report row uses.
     */
    private long root, t1;
    private long bA, bB, bC;

    /**
     * Saves a bill for one org with the given status and central bill type, plus one entry for t1.
     * The bill number is "AB-" + org % 1000 + status, which the process-info string below repeats.
     */
    private long bill(long org, String status, String type) {
        DynamicObject b = obj("eb_approvebill", "billno", "AB-" + org % 1000 + status, "billstatus", status, "eborgid", org,
                "modelid", model, "dim_period", p, "dim_datatype", d, "dim_version", v, "orgviewid", view,
                "committype", "1", "selectorg", "S" + org, "centralbilltype", type, "parentbillid", 0L, "createrid", 9L);
        b.getDynamicObjectCollection("entryentity").addNew().set("tempid", t1);
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    /**
     * Stores a report-process row for the entity on the fixture's period, data type and version,
     * linked to the given bill id (0 for none).
     */
    private long report(long entity, String status, long bill) {
        return stored("eb_reportprocess", "model", model, "template", t1, "entity", entity, "period", p,
                "datatype", d, "version", v, "status", status, "approvebill", bill);
    }

    /**
     * A submit dimension for one org; every other dimension comes from the fixture, with t1 as the
     * only template.
     */
    private ApproveBillSubMitDim dim(long org) {
        ApproveBillSubMitDim dim = new ApproveBillSubMitDim();
        dim.setModelId(model);
        dim.setOrgId(org);
        dim.setViewId(view);
        dim.setYearPeriodId(p);
        dim.setDataTypeId(d);
        dim.setVersionId(v);
        dim.setTempIds(Collections.singleton(t1));
        return dim;
    }

    /**
     * Three bills of type "0": bA for E01 with status B, bB for E0101 with status E, and bC for
     * E0102 with status A.
     */
    @BeforeEach
    void setUp() {
        root = f.memberId("Entity", "Entity");
        t1 = stored("eb_templateentity", "model", model, "number", "T1");
        bA = bill(e01, "B", "0");
        bB = bill(e0101, "E", "0");
        bC = bill(e0102, "A", "0");
    }

    /**
     * A null result is read as an empty set, so assertions can compare sets either way.
     */
    private Set<Long> ids(Map<Long, ApproveBillInfo> infos) {
        return infos == null ? Collections.<Long>emptySet() : infos.keySet();
    }

    @Test
    void billsOfSelfParentsAndChildren() {
        // Mode 0 returns only the org's own bill, marked as master and carrying t1 as its
        // template.
        Map<Long, ApproveBillInfo> self = query.getApproveBillInfos(dim(e0101), 0, false);
        assertEquals(Collections.singleton(bB), ids(self));
        assertTrue(self.get(bB).isMaster());
        assertEquals(Collections.singleton(t1), self.get(bB).getSubMitDim().getTempIds());
        // Mode 1 returns the parent E01's bill; mode 2 returns both. getMasterSubmitBills then
        // picks bB and getSecondSubmitBills picks bA.
        assertEquals(Collections.singleton(bA), ids(query.getApproveBillInfos(dim(e0101), 1, false)));
        Map<Long, ApproveBillInfo> withSelf = query.getApproveBillInfos(dim(e0101), 2, false);
        assertEquals(new HashSet<>(Arrays.asList(bA, bB)), ids(withSelf));
        assertEquals(bB, query.getMasterSubmitBills(withSelf.values()).iterator().next().getFid().longValue());
        assertEquals(bA, query.getSecondSubmitBills(withSelf.values()).iterator().next().getFid().longValue());
        // From E01, mode 3 with the flag false finds only bB. With true it also finds bC, whose
        // status is A.
        assertEquals(Collections.singleton(bB), ids(query.getApproveBillInfos(dim(e01), 3, false)));
        assertEquals(new HashSet<>(Arrays.asList(bB, bC)), ids(query.getApproveBillInfos(dim(e01), 3, true)));
        // root has no parent, and the call returns null, not an empty map.
        assertNull(query.getApproveBillInfos(dim(root), 1, true));

        ApproveBillSubMitDim noVersion = dim(e01);
        noVersion.setVersionId(null);
        // A submit dimension without a version is refused with KDBizException.
        assertThrows(KDBizException.class, () -> query.getApproveBillInfos(noVersion, 0, false));
    }

    @Test
    void submitDimensionsOfABill() {
        // The loaded dimensions carry the bill's org, view, selected org and template ids.
        ApproveBillSubMitDim loaded = query.loadSubMitDimOnBill(bA);
        assertEquals(e01, loaded.getOrgId().longValue());
        assertEquals(view, loaded.getViewId().longValue());
        assertEquals("S" + e01, loaded.getSelectOrg());
        assertEquals(Collections.singleton(t1), loaded.getTempIds());
        // Only bA matches its own dimensions.
        DynamicObject[] same = query.queryBillInfs(loaded);
        assertEquals(1, same.length);
        assertEquals(bA, same[0].getLong("id"));
        // bC is not returned even for its own dimensions.
        assertEquals(0, query.queryBillInfs(query.loadSubMitDimOnBill(bC)).length);
        // An empty id set and a null dimension both give null, not an empty array.
        assertNull(query.queryBillInfsByIds(Collections.<Long>emptySet()));
        assertNull(query.queryBillInfs(null));
    }

    @Test
    void processStatusAndEditLock() {
        // Three rows: submitted has status 3 and links bA, approved has status 5 and links bB, and
        // fresh has status 0 with no bill.
        long submitted = report(e01, "3", bA);
        long approved = report(e0101, "5", bB);
        long fresh = report(e0102, "0", 0L);
        assertEquals(3, query.getProcessStatus(submitted).intValue());
        // An id with no stored row reads as status 0.
        assertEquals(0, query.getProcessStatus(DB.genGlobalLongId()).intValue());
        Map<Long, String> other = query.getProcessOtherInfos(new HashSet<>(Arrays.asList(submitted, fresh)));
        // The info string is status!bill id!bill number!bill status, e.g. 3!bA!AB-<E01 % 1000>B!B;
        // a row with no bill starts with 0!0.
        assertEquals("3!" + bA + "!AB-" + e01 % 1000 + "B!B", other.get(submitted));
        assertTrue(other.get(fresh).startsWith("0!0"));
        // Bill status A maps to 7, B to 3, E to 5, and both C and F map to 11.
        assertEquals(Arrays.asList("7", "3", "5", "11", "11"), Arrays.asList(query.switchBillStatus2Rpt("A"),
                query.switchBillStatus2Rpt("B"), query.switchBillStatus2Rpt("E"), query.switchBillStatus2Rpt("C"),
                query.switchBillStatus2Rpt("F")));

        // The approved row is locked. The submitted row is unlocked when no bill info is passed,
        // but locked when a Main central bill info is passed. A fresh row and an empty id are not
        // locked.
        assertTrue(query.getIsLock(String.valueOf(approved), null, model, null));
        assertFalse(query.getIsLock(String.valueOf(submitted), null, model, null));
        ApproveBillInfo mainInfo = ApproveBillHelper.queryBill(bill(e01, "B", CentralBillType.Main.getNumber()));
        assertTrue(query.getIsLock(String.valueOf(submitted), mainInfo, model, null));
        assertFalse(query.getIsLock(String.valueOf(fresh), null, model, null));
        assertFalse(query.getIsLock("", null, model, null));

        // Given a Child bill with status C, the fresh row reads 11 and the approved row reads 3.
        long child = bill(e0102, "C", CentralBillType.Child.getNumber());
        assertEquals(11, query.getProcessStatus(fresh, child).intValue());
        assertEquals(3, query.getProcessStatus(approved, child).intValue());

        // checkReportProcessStatus is true for the approved row and false for the fresh one.
        assertTrue(ReportProcessUtil.checkReportProcessStatus(approved, 0L));
        assertFalse(ReportProcessUtil.checkReportProcessStatus(fresh, 0L));
        // Looking up by number E0101 returns the submitted row's id, which belongs to E01, while
        // E01 itself returns 0.
        assertEquals(submitted, ReportProcessUtil.checkVimReportProcessStatus(model, t1, "E0101", p, v, d, view).longValue());
        assertEquals(0L, ReportProcessUtil.checkVimReportProcessStatus(model, t1, "E01", p, v, d, view).longValue());
    }
}
