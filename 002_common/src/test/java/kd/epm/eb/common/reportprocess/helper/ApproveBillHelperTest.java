/*
 * Tests ApproveBillHelper against approval bills and report-process rows saved for one model,
 * period, data type and version from ReportProcessTestBase. Setup saves two top-level bills of
 * type "0" and a main bill of type "1". It also saves two type "2" bills that point at the main
 * bill, and three process rows, two linked to the first two bills and one with no bill. The tests
 * cover which processes count as not approved, bill lookups by status and parent, reading a bill
 * id from a page, and sort values that step by 10000.
 */
package kd.epm.eb.common.reportprocess.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessTestBase;

class ApproveBillHelperTest extends ReportProcessTestBase {

    /**
     * Template id shared by every bill and process row here.
     */
    private long t1 = 61L;
    private long b1, b2, main, c1, c2, r1, r2, r3;

    @BeforeEach
    void setUp() {
        b1 = bill("AB-1", "B", e0101, "0", 0L, t1);
        b2 = bill("AB-2", "C", e0102, "0", 0L, t1);
        main = bill("CB-0", "B", e01, "1", 0L, t1);
        c1 = bill("CB-2", "B", e0101, "2", main, t1);
        c2 = bill("CB-1", "F", e0102, "2", main, t1);
        r1 = row(e0101, b1);
        r2 = row(e0102, b2);
        // r3 on e01 has no bill (id 0).
        r3 = row(e01, 0L);
    }

    private long bill(String no, String status, long org, String type, long parent, long template) {
        DynamicObject b = obj("eb_approvebill", "billno", no, "billstatus", status, "eborgid", org,
                "centralbilltype", type, "parentbillid", parent, "createdate", new java.util.Date());
        // Only top-level bills get the model and dimension members; queries by model and
        // dimensions then return b1, b2 and main but not c1 or c2.
        if (parent == 0L) {
            b.set("modelid", model);
            b.set("dim_period", p);
            b.set("dim_datatype", d);
            b.set("dim_version", v);
        }
        // One entry row carries the template id, which queryBill reports through getTemplateIds.
        b.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    private long row(long entity, long bill) {
        return row(model, t1, entity, p, d, v, "3", bill, 0L);
    }

    private Set<Long> ids(List<ReportProcess> list) {
        return list.stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    @Test
    void notApprovedProcessesAndBillLookups() {
        Set<Long> orgs = new HashSet<>(Arrays.asList(e01, e0101, e0102));
        // Across the three orgs, r2 (bill b2 in status C) and r3 (no bill) count as not approved,
        // while r1, whose bill b1 is in status B, does not.
        assertEquals(new HashSet<>(Arrays.asList(r2, r3)), ApproveBillHelper.getNotApproveBillProcessIdSet(model, view, p, d, v,
                Collections.singleton(t1), orgs, true));
        assertEquals(Collections.singleton(r1), ids(ApproveBillHelper.getNotApproveBillProcessList(model, view, p, d, v,
                Collections.singleton(t1), Collections.singleton(e0101), true)));
        assertEquals(new HashSet<>(Arrays.asList(b1, b2, main)), ApproveBillHelper.getApproveBillIdSet(model, p, d, v, true));
        // Status B matches two bills here; c1 is also B but is not counted.
        assertEquals(2, ApproveBillHelper.getApproveBillListByStatus(model, p, d, v, Collections.singletonList("B")).length);

        assertTrue(ApproveBillHelper.isCentralApproveBill(c1));
        assertFalse(ApproveBillHelper.isCentralApproveBill(b1));
        assertTrue(ApproveBillHelper.isNormalBill(c1));
        assertFalse(ApproveBillHelper.isNormalBill(c2));
        assertTrue(ApproveBillHelper.hasCentralBill(Arrays.asList(b1, c1)));
        assertFalse(ApproveBillHelper.hasCentralBill(Collections.singletonList(b1)));
        assertFalse(ApproveBillHelper.hasCentralBill(Collections.<Long>emptyList()));
        assertEquals(new HashSet<>(Arrays.asList(c1, c2)), ApproveBillHelper.filterCentralBill(new HashSet<>(Arrays.asList(b1, c1, c2))));
        Map<Long, Long> parents = new HashMap<>();
        parents.put(c1, main);
        parents.put(b1, 0L);
        // Top-level bills map to parent 0 and c1 maps to main.
        assertEquals(parents, ApproveBillHelper.getParentApproveBills(new HashSet<>(Arrays.asList(c1, b1))));
        assertEquals(new HashSet<>(Arrays.asList(c1, c2)), ApproveBillHelper.getSubApproveBillIdLists(Collections.singleton(main)));
        // With false only one of the two children comes back, and it is typed Child.
        List<ApproveBillInfo> open = ApproveBillHelper.getSubApproveBillList(main, false);
        assertEquals(1, open.size());
        assertEquals(CentralBillType.Child, open.get(0).getCentralBillType());

        ApproveBillInfo info = ApproveBillHelper.queryBill(b1);
        assertEquals("AB-1", info.getBillNo());
        assertEquals(Collections.singleton(t1), info.getTemplateIds());
        assertEquals("3", info.getStatus4Rpt());
        // Both null and 0 yield null rather than throwing.
        assertNull(ApproveBillHelper.queryBill((Long) null));
        assertNull(ApproveBillHelper.queryBill(0L));
    }

    @Test
    void billIdFromPage() {
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("taskApproveBill", String.valueOf(c1));
        FormView view = new FormView(param, null);
        assertEquals(c1, ApproveBillHelper.getAppBillIdFromPage(view).longValue());
        assertTrue(ApproveBillHelper.checkFromCentralBill(view));
        // A page-cache entry under the same key takes precedence over the custom parameter,
        // turning c1 into b1.
        view.getPageCache().put("taskApproveBill", String.valueOf(b1));
        assertEquals(b1, ApproveBillHelper.getAppBillIdFromPage(view).longValue());
        assertFalse(ApproveBillHelper.hasCentralBill(view));
        // A null view gives 0.
        assertEquals(0L, ApproveBillHelper.getAppBillIdFromPage(null).longValue());
    }

    @Test
    void sortValuesForCentralBills() {
        // The call with 2 returns values 10000 apart, and the next call starts 10000 after the
        // last of them.
        Long[] first = ApproveBillHelper.getSortVal(2);
        Long[] next = ApproveBillHelper.getSortVal(1);
        assertEquals(10000L, first[1] - first[0]);
        assertEquals(first[1] + 10000L, next[0].longValue());

        DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        // An unset sortval gets the next value, 10000 past next[0]; an already set value such as 7
        // is kept.
        ApproveBillHelper.setSortVal(fresh);
        assertEquals(next[0] + 10000L, fresh.getLong("sortval"));
        fresh.set("sortval", 7L);
        ApproveBillHelper.setSortVal(fresh);
        assertEquals(7L, fresh.getLong("sortval"));

        DynamicObject mainBill = BusinessDataServiceHelper.loadSingle(main, "eb_approvebill");
        mainBill.set("sortval", 50000L);
        mainBill.set("centralorg", e01);
        // With the main bill at 50000, its children are renumbered to 40001 (c1) and 40002 (c2),
        // inside the 10000 band below the parent.
        ApproveBillHelper.upSortVal4CentralBill(mainBill);
        assertEquals(e01, ApproveBillHelper.getCentralOrgId(mainBill).longValue());
        assertEquals(40002L, BusinessDataServiceHelper.loadSingle(c2, "eb_approvebill").getLong("sortval"));
        assertEquals(40001L, BusinessDataServiceHelper.loadSingle(c1, "eb_approvebill").getLong("sortval"));
    }
}
