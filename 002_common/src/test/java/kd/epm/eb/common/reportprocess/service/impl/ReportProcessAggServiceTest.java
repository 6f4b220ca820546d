/*
 * Exercises ReportProcessAggService end to end: saving report-process rows from template/entity
 * requests, status updates, creating rows from scheme assignments, deleting rows, and the
 * pre-checks run before those actions. Each test seeds rows and approval bills with direct SQL,
 * calls the service, and reads t_eb_reportprocess back through rows() as template#entity mapped to
 * status#bill. Saves that name an entity with range 50 are expected to produce rows for e01 and
 * for both e0101 and e0102. One test holds the model's save lock from a second thread and expects
 * a concurrent save to be rejected.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.testkit.ModelFixture;

class ReportProcessAggServiceTest extends ReportProcessTestBase {

    private final ReportProcessAggService service = ReportProcessAggService.getInstance();

    /**
     * Writes an approval bill header for the org and p/d/v, plus one entry that links it to a
     * template. The bill and the entry each get their own generated id, so one bill covers exactly
     * one template here.
     */
    static void bill(long model, long bill, long org, long template, long p, long d, long v, String status) {
        DB.execute(EPM, "insert into t_eb_approvebill (fid, fmodelid, feborgid, fdimperiodnew, fdimdatatype, fdimversionnew, "
                + "fbillstatus) values (?,?,?,?,?,?,?)", new Object[]{bill, model, org, p, d, v, status});
        DB.execute(EPM, "insert into t_eb_approvebillentry (fentryid, fid, ftempid) values (?,?,?)",
                new Object[]{DB.genGlobalLongId(), bill, template});
    }

    /**
     * Builds one request on the fixture's model, view, p, d and v. Tests call toList() on the
     * result where the service takes a list of requests.
     */
    private BaseRptProcessRequest request(TemplateEntityDto... dtos) {
        return new BaseRptProcessRequest(model, view, p, d, v, Arrays.asList(dtos));
    }

    @Test
    void saveReportProcessCreatesRowsAndRefreshesStatus() {
        long t1 = template(model, false);
        // t2 is created read-only; its new row is expected to be saved with status "9" rather than
        // "0".
        long t2 = template(model, true);
        long bill = DB.genGlobalLongId();
        // Rows that exist before the save: e01 carries status "3" and the bill, and e0102 has
        // status "0" with a non-zero modifier.
        row(model, t1, e01, p, d, v, "3", bill, 0L);
        row(model, t1, e0102, p, d, v, "0", 0L, 77L);
        bill(model, bill, e01, t1, p, d, v, "B");
        ReportProcessConfig config = new ReportProcessConfig();

        // One save covers t1 over e01 with range 50 and read-only t2 over e0101 with range 10. The
        // result has four rows: three from t1's expansion and one for t2.
        service.saveReportProcess(Collections.singletonList(request(new TemplateEntityDto(t1, e01, 50),
                new TemplateEntityDto(t2, e0101, 10))), model, config);

        Map<String, String> rows = rows(model);
        assertEquals(4, rows.size());
        // The new e0101 row and the existing e0102 row both end up with e01's status "3" and bill
        // id, even though e0102 started at "0".
        assertEquals("3#" + bill, rows.get(t1 + "#" + e01));
        assertEquals("3#" + bill, rows.get(t1 + "#" + e0101));
        assertEquals("3#" + bill, rows.get(t1 + "#" + e0102));
        assertEquals("9#0", rows.get(t2 + "#" + e0101));
        // The config passed in has no approve-bill entries after the save.
        assertTrue(config.getApproveBillMap().isEmpty());

        // An empty request list with a null config is expected to change nothing and not throw.
        service.saveReportProcess(Collections.<BaseRptProcessRequest>emptyList(), model, null);
        assertEquals(4, rows(model).size());
    }

    @Test
    void saveReportProcessTakesNothingFromAParentWithoutApproval() {
        long t1 = template(model, false);
        long t2 = template(model, false);
        long root = f.memberId("Entity", "Entity");
        service.saveReportProcess(request(new TemplateEntityDto(t1, root, 10)).toList(), model, null);
        long parent = ReportProcessServiceImpl.getInstance().getReportProcess(model, t1, root, p, d, v).getId();
        // Sets the root row's status to UNDERWAY with bill id 0, so the parent has a status but no
        // approval bill.
        service.updateReportProcessStatus(new UpdateRptProcessStatusRequest(Collections.singleton(parent),
                BgTaskStateEnum.UNDERWAY, 0L));
        // This bill is for e0102 on t2, so it does not match t1/e0101 and must not be picked up.
        bill(model, DB.genGlobalLongId(), e0102, t2, p, d, v, "B");

        service.saveReportProcess(request(new TemplateEntityDto(t1, e0101, 10)).toList(), model, null);

        assertEquals("0#0", rows(model).get(t1 + "#" + e0101));
    }

    @Test
    void saveReportProcessStatusRulesAndLock() throws Exception {
        long t1 = template(model, false);
        // Existing rows before the save: e0101 with "0" and a non-zero modifier, and e0102 with
        // "7" and no modifier.
        row(model, t1, e0101, p, d, v, "0", 0L, 77L);
        row(model, t1, e0102, p, d, v, "7", 0L, 0L);
        service.saveReportProcess(request(new TemplateEntityDto(t1, e01, 50)).toList(), model, null);
        Map<String, String> rows = rows(model);
        // The assertions pin the statuses the save leaves: "0" for the new e01 row, "7" for e0101
        // and "0" for e0102.
        assertEquals("0#0", rows.get(t1 + "#" + e01));
        assertEquals("7#0", rows.get(t1 + "#" + e0101));
        assertEquals("0#0", rows.get(t1 + "#" + e0102));

        // held tells the main thread that the other thread has taken the lock; release lets that
        // thread unlock and finish.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            // Uses the lock key per model that a save has to contend for. The assertThrows below
            // shows that a save is refused while another holder has it.
            try (DLock lock = DLock.create("eb/saveReportProcess/" + model)) {
                lock.tryLock();
                held.countDown();
                release.await();
                lock.unlock();
            } catch (InterruptedException ignore) {
            }
        });
        holder.start();
        // Waits until the holder thread has taken the lock, so the save below cannot run before
        // the lock is held.
        held.await();
        try {
            ModelFixture.initContext();
            // A save while the lock is held is expected to fail at once with KDBizException rather
            // than wait.
            assertThrows(KDBizException.class,
                    () -> service.saveReportProcess(request(new TemplateEntityDto(t1, e0102)).toList(), model, null));
        } finally {
            // Releasing and joining in finally lets the holder thread unlock and end even when the
            // assertion fails, so the lock does not carry into later tests.
            release.countDown();
            holder.join();
        }
    }

    @Test
    void createReportProcessBySchemeAssignUsesEnabledSchemeOrgs() {
        long t1 = template(model, false);
        long scheme = scheme(view);
        long assign = assign(scheme);
        DB.execute(EPM, "insert into t_eb_templateorg (fid, fschemeid, ftemplateid, forgid, forgrange, ftemplatetype) "
                + "values (?,?,?,?,?,?)", new Object[]{DB.genGlobalLongId(), scheme, t1, e01, 50, "0"});
        service.createReportProcessBySchemeAssign(model, Collections.singleton(assign));
        assertEquals(new HashSet<>(Arrays.asList(t1 + "#" + e01, t1 + "#" + e0101, t1 + "#" + e0102)), rows(model).keySet());

        long emptyScheme = scheme(view);
        long emptyAssign = assign(emptyScheme);
        DB.execute(EPM, "insert into t_eb_templateorg (fid, fschemeid, ftemplateid, forgid, forgrange, ftemplatetype) "
                + "values (?,?,?,?,?,?)", new Object[]{DB.genGlobalLongId(), emptyScheme, t1, DB.genGlobalLongId(), 10, "0"});
        KDBizException ex = assertThrows(KDBizException.class,
                () -> service.createReportProcessBySchemeAssign(model, Collections.singleton(emptyAssign)));
        // The scheme's name is "S" followed by its id (set by scheme()), so the check finds
        // exactly this scheme in the error text.
        assertTrue(ex.getMessage().contains("S" + emptyScheme), ex.getMessage());
    }

    /**
     * Uses the id that obj() assigned before the save to build the name "S" + id. Because of this,
     * an error message can be matched to the scheme.
     */
    private long scheme(long orgView) {
        DynamicObject s = obj("eb_rptscheme", "model", model, "orgview", orgView);
        s.set("name", "S" + s.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s.getLong("id");
    }

    /**
     * Assigns the scheme to the fixture's p/d/v with applyscope "1" and returns the assignment id.
     */
    private long assign(long scheme) {
        return stored("eb_schemeassign", "model", model, "scheme", scheme, "year", p, "datatype", d,
                "version", v, "applyscope", "1");
    }

    @Test
    void deleteReportProcessKeepsQuotedAndBilledRows() {
        long t1 = template(model, false);
        long free = row(model, t1, e01, p, d, v, "0", 0L, 0L);
        row(model, t1, e0101, p, d, v, "7", 0L, 0L);
        row(model, t1, e0102, p, d, v, "0", 0L, 0L);
        bill(model, DB.genGlobalLongId(), e0102, t1, p, d, v, "E");
        long scheme = scheme(view);
        assign(scheme);
        // Two identical template-org rows are stored for e0101, so the scheme refers to it twice.
        for (int i = 0; i < 2; i++) {
            stored("eb_templateorg", "scheme", scheme, "template", t1, "org", e0101, "orgrange", 10);
        }
        List<Triple<Long, Long, Long>> pdv = Collections.singletonList(Triple.of(p, d, v));
        List<BaseRptProcessRequest> requests = service.createDeleteRptProcessRequest(view, model, pdv,
                Collections.singletonList(Triple.of(t1, e01, 50)));
        assertEquals(1, requests.size());
        // filterApproveBill keeps two entries from the rows found for the delete request; the
        // count is checked before anything is deleted.
        assertEquals(2, service.filterApproveBill(service.getReportProcessList(requests), model).size());

        service.deleteReportProcess(requests, model);
        Map<String, String> rows = rows(model);
        assertFalse(rows.containsKey(t1 + "#" + e01));
        assertEquals(new HashSet<>(Arrays.asList(t1 + "#" + e0101, t1 + "#" + e0102)), rows.keySet());
        // After the delete, looking up the removed row's id finds nothing.
        assertTrue(service.getReportProcessList(model, Collections.singleton(free)).isEmpty());
    }

    @Test
    void preChecksFindRowsBillsAndAssignments() {
        long t1 = template(model, false);
        // e0101's row carries bill id 5; e0102's row has none. So of the two entities under e01,
        // only e0101 counts as billed.
        row(model, t1, e0101, p, d, v, "3", 5L, 0L);
        row(model, t1, e0102, p, d, v, "0", 0L, 0L);
        // Checking e01 finds the rows of e0101 and e0102. An id that is not an entity of the
        // model, here 1, finds none.
        assertTrue(service.checkEntityIsHasRptProcess(model, view, Collections.singleton(e01)));
        assertEquals(2, service.getEntityIsHasRptProcess(model, view, Collections.singleton(e01)).size());
        assertFalse(service.checkEntityIsHasRptProcess(model, view, Collections.singleton(1L)));

        // Range 50 on e01 takes in e0101, which has a bill, so that DTO is returned. e0102 alone,
        // with range 10, has no bill and is left out. The two-argument overload below returns
        // false for it.
        Set<TemplateEntityDto> withBill = service.checkRequestHasApproveBill(
                request(new TemplateEntityDto(t1, e01, 50), new TemplateEntityDto(t1, e0102, 10)).toList(), model, false);
        assertEquals(Collections.singleton(new TemplateEntityDto(t1, e01, 50)), withBill);
        assertFalse(service.checkRequestHasApproveBill(request(new TemplateEntityDto(t1, e0102, 10)).toList(), model));

        // The view counts as assigned only once a scheme on it has an assignment, so the same call
        // turns true after assign().
        assertFalse(service.checkEntityViewIsBeAssigned(model, view));
        long scheme = scheme(view);
        assign(scheme);
        assertTrue(service.checkEntityViewIsBeAssigned(model, view));
        assertEquals(Collections.singleton(scheme), service.querySchemeIdSetByOrgViewId(model, view));
        // Assignments are grouped by scheme id, each as a list of period, data type and version
        // triples.
        assertEquals(Collections.singletonList(Triple.of(p, d, v)),
                service.querySchemeAssignByModelId(model).get(scheme));
    }
}
