/*
 * Tests reads and status updates of ReportProcessServiceImpl against rows seeded with direct SQL.
 * The first test checks lookups by exact combination, by request, by model, by entity and by
 * version filters. It also checks the bill number, submitter name and submit-entity name that
 * getReportProcessListWithOtherMsg adds. The second test runs status changes through both the
 * aggregate service and this service and checks which rows change and which bill id they keep.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;

class ReportProcessServiceImplTest extends ReportProcessTestBase {

    private final ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
    private long v2;

    @BeforeEach
    void setUp() {
        // V02 is resolved per test, after the base class has built the model.
        v2 = f.memberId("Version", "V02");
    }

    @Test
    void queriesReturnTheRequestedCombinations() {
        // These template ids are plain numbers; no template entity is stored for them.
        long t1 = 11L, t2 = 12L;
        long r1 = row(model, t1, e0101, p, d, v, "7", 0L, 5L);
        long r2 = row(model, t2, e0102, p, d, v, "0", 0L, 0L);
        // A copy of r1's template and entity on v2. Only the entity-wide lookup below, which spans
        // versions, is expected to count it.
        row(model, t1, e0101, p, d, v2, "0", 0L, 0L);
        long billId = stored("eb_approvebill", "billno", "AB-001");
        long user = stored("bos_user", "name", "Zhang");
        // Points r2 at the stored bill and user and sets e01 as its submit entity, so the enriched
        // lookup has bill, user and entity to resolve.
        DB.execute(EPM, "update t_eb_reportprocess set fapprovebill = ?, fsubmituser = ?, fsubmitentity = ? "
                + "where fid = ?", new Object[]{billId, user, e01, r2});

        ReportProcess one = service.getReportProcess(model, t1, e0101, p, d, v);
        assertEquals(r1, one.getId().longValue());
        assertEquals("7", one.getStatus());
        // No row has t2 with e0101 on v, so the lookup returns null rather than an empty object.
        assertNull(service.getReportProcess(model, t2, e0101, p, d, v));

        BaseRptProcessRequest req = new BaseRptProcessRequest(model, view, p, d, v,
                Arrays.asList(new TemplateEntityDto(t1, e01, 50), new TemplateEntityDto(t2, e0102)));
        // Range 50 on e01 reaches r1 under e0101, and the explicit t2/e0102 DTO reaches r2. The v2
        // copy is outside the request's version.
        List<ReportProcess> found = service.getReportProcessListWithOtherMsg(req.toList());
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), found.stream().map(ReportProcess::getId).collect(Collectors.toSet()));
        ReportProcess withMsg = found.stream().filter(r -> r.getId() == r2).findFirst().get();
        assertEquals("AB-001", withMsg.getBillno());
        assertEquals("Zhang", withMsg.getSubmitUserName());
        assertEquals("E01 name", withMsg.getSubmitEntityName());

        // With the flag true, only r1 is returned out of the model's three rows.
        assertEquals(Collections.singletonList(r1), service.getReportProcessList(model, true).stream()
                .map(ReportProcess::getId).collect(Collectors.toList()));
        // The lookup by entity ignores version, so e0101 matches r1 and the v2 copy.
        assertEquals(2, service.getReportProcessList(model, e0101).size());
        assertEquals(1, service.getReportProcessList(model, p, d, v, Collections.singleton(e0102), null).size());
        // A null model, an empty id set and an empty request list each give an empty list rather
        // than an exception.
        assertTrue(service.getReportProcessList(null, Collections.singleton(e0101)).isEmpty());
        assertTrue(service.getReportProcessList(model, Collections.<Long>emptySet()).isEmpty());
        assertTrue(service.getReportProcessListWithOtherMsg(Collections.<BaseRptProcessRequest>emptyList()).isEmpty());
    }

    @Test
    void updateStatusSkipsReadOnlyRowsAndCentralChildBills() {
        long r1 = row(model, 21L, e0101, p, d, v, "7", 0L, 0L);
        long r2 = row(model, 21L, e0102, p, d, v, "0", 0L, 0L);
        // r3 sits on a separate template 22 with status "9", which the submit is expected to leave
        // unchanged.
        long r3 = row(model, 22L, e0101, p, d, v, "9", 0L, 0L);
        long bill = stored("eb_approvebill", "parentbillid", 0L);
        // child points to bill as its parent; bill itself has parent 0.
        long child = stored("eb_approvebill", "parentbillid", bill);

        UpdateRptProcessStatusRequest submit = new UpdateRptProcessStatusRequest(new HashSet<>(Arrays.asList(r1, r2, r3)),
                BgTaskStateEnum.UNDERWAY, bill);
        // The submit entity set on the request is stored on the updated rows; it is checked for r1
        // below.
        submit.setSubmitEntityId(e01);
        ReportProcessAggService.getInstance().updateReportProcessStatus(submit);
        assertEquals("3#" + bill, rows(model).get("21#" + e0101));
        assertEquals("3#" + bill, rows(model).get("21#" + e0102));
        assertEquals("9#0", rows(model).get("22#" + e0101));
        assertEquals(e01, service.getReportProcess(model, 21L, e0101, p, d, v).getSubmitEntity().longValue());

        // One batch call with three requests. r1 is given the child bill, r2 the parent bill, and
        // the third request has no ids.
        service.updateReportProcessStatus(Arrays.asList(
                new UpdateRptProcessStatusRequest(Collections.singleton(r1), BgTaskStateEnum.COMPLETED, child),
                new UpdateRptProcessStatusRequest(Collections.singleton(r2), BgTaskStateEnum.INCOMPLETE, bill),
                new UpdateRptProcessStatusRequest(Collections.<Long>emptySet(), BgTaskStateEnum.COMPLETED, bill)));
        // r1 stays at "3" with the parent bill, so the COMPLETED request with the child bill
        // changed nothing. r2 moves to "11" and keeps bill.
        assertEquals("3#" + bill, rows(model).get("21#" + e0101));
        assertEquals("11#" + bill, rows(model).get("21#" + e0102));

        service.updateReportProcessStatus(Collections.<UpdateRptProcessStatusRequest>emptyList());
        // An empty batch and a request with a null status both leave r2 as it was.
        service.updateReportProcessStatus(new UpdateRptProcessStatusRequest(Collections.singleton(r2), (String) null, 0L));
        assertEquals("11#" + bill, rows(model).get("21#" + e0102));
        // Deleting the approve bill for these rows resets the bill to 0 but keeps status "11".
        ReportProcessUtil.deleteApproveBill(Arrays.asList(r1, r2));
        assertEquals("11#0", rows(model).get("21#" + e0102));
    }
}
