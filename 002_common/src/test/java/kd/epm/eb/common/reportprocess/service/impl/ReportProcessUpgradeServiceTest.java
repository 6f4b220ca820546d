/*
 * Tests ReportProcessUpgradeService, which builds a model's report-process rows from older
 * records. These records are task lists, tasks and task processes, scheme assignments with
 * template-org ranges, approval bills whose entries name task processes as JSON, and dynamic
 * report drafts. All sources are inserted with raw SQL. Results are read back with rows() and the
 * service lookups. The second test also covers linking attachments to rows, removing duplicate
 * rows, and listing the ids of models created with another fixture type.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.testkit.ModelFixture;

class ReportProcessUpgradeServiceTest extends ReportProcessTestBase {

    /**
     * Has the same "epm" route as the base class's field, declared again here.
     */
    private static final DBRoute EPM = DBRoute.of("epm");
    private final ReportProcessUpgradeService service = ReportProcessUpgradeService.getInstance();

    private static long id() {
        return DB.genGlobalLongId();
    }

    private static void sql(String sql, Object... params) {
        DB.execute(EPM, sql, params);
    }

    /**
     * Each call creates its own task list, task and task process chain for the fixture's p/d/v and
     * view, and returns the task process id.
     */
    private long taskProcess(long template, long org) {
        long list = id(), task = id(), tp = id();
        sql("insert into t_eb_tasklist (fid, fmodelid, fyearid, fdatetypeid, fversionid) values (?,?,?,?,?)", list, model, p, d, v);
        sql("insert into t_eb_task (fid, ftasklistid, fmodelid) values (?,?,?)", task, list, model);
        sql("insert into t_eb_taskprocess (fid, ftaskid, forgid, forgviewid, ftemplateid) values (?,?,?,?,?)", tp, task, org, view, template);
        return tp;
    }

    @Test
    void updateSingleModelProcessBuildsRowsFromTasksSchemesDraftsAndBills() {
        long t1 = 31L, t2 = 32L;
        long tp = taskProcess(t1, e0101);
        long scheme = id(), assign = id();
        sql("insert into t_eb_rptscheme (fid, fmodelid, forgviewid) values (?,?,?)", scheme, model, view);
        sql("insert into t_eb_schemeassign (fid, fmodelid, fschemeid, fyearid, fdatatypeid, fversionid) values (?,?,?,?,?,?)",
                assign, model, scheme, p, d, v);
        // Range 50 on e01 for t2 is what produces rows for t2 on e01, e0101 and e0102.
        sql("insert into t_eb_templateorg (fid, fschemeid, ftemplateid, forgid, forgrange) values (?,?,?,?,?)", id(), scheme, t2, e01, 50);
        long bill = id();
        Timestamp submitted = Timestamp.valueOf("2026-03-01 10:00:00");
        sql("insert into t_eb_approvebill (fid, fmodelid, feborgid, fbillstatus, fcreaterid, fcreatedate) values (?,?,?,?,?,?)",
                bill, model, e0101, "E", 55L, submitted);
        // The entry names tp as a JSON array, which ties the bill to t1/e0101 through that task
        // process.
        sql("insert into t_eb_approvebillentry (fentryid, fid, ftempid, ftaskprocessjson) values (?,?,?,?)", id(), bill, t1, "[" + tp + "]");
        // One draft is linked to the task process and one to the scheme assignment; they cover
        // t1/e0101 and t2/e0102 respectively.
        sql("insert into t_eb_dynamicreport (fid, ftaskprocessid, forg, ftemplateid, fmodifier, fmodifydate, fcreater, fcreatedate) "
                + "values (?,?,?,?,?,?,?,?)", id(), tp, e0101, t1, 66L, submitted, 66L, submitted);
        sql("insert into t_eb_dynamicreport (fid, fschemeassignid, forg, ftemplateid, fmodifier, fmodifydate, fcreater, fcreatedate) "
                + "values (?,?,?,?,?,?,?,?)", id(), assign, e0102, t2, 67L, submitted, 67L, submitted);
        // A row for t1/e0101 already exists. The upgrade is expected to reuse its id rather than
        // add a second row.
        long existing = row(model, t1, e0101, p, d, v, "0", 0L, 0L);

        service.updateSingleModelProcess(model, true);

        Map<String, String> rows = rows(model);
        // Four rows: t1/e0101 from the task, and t2 on e01, e0101 and e0102 from the scheme range.
        assertEquals(4, rows.size());
        // The billed row takes status "5" and the bill id. The draft-only row for t2/e0102 gets
        // "7" with no bill.
        assertEquals("5#" + bill, rows.get(t1 + "#" + e0101));
        assertEquals("7#0", rows.get(t2 + "#" + e0102));
        assertTrue(rows.containsKey(t2 + "#" + e01) && rows.containsKey(t2 + "#" + e0101));
        // The submit entity is taken from the bill's org, e0101.
        assertEquals(e0101, ReportProcessServiceImpl.getInstance().getReportProcess(model, t1, e0101, p, d, v).getSubmitEntity().longValue());
        assertEquals(existing, ReportProcessServiceImpl.getInstance().getReportProcess(model, t1, e0101, p, d, v).getId().longValue());
    }

    @Test
    void attachmentsDuplicatesAndModelList() {
        long t1 = 41L;
        long tp = taskProcess(t1, e01);
        long rp = row(model, t1, e01, p, d, v, "0", 0L, 0L);
        long att = id();
        sql("insert into t_eb_reportattachment (fid, fmodelid, ftaskproid) values (?,?,?)", att, model, tp);
        // The attachment names task process tp. The upgrade fills in freportprocess with rp, the
        // row that has the same template and org.
        service.updateSingleModelReportAttachment(model);
        try (DataSet ds = DB.queryDataSet("a", EPM, "select freportprocess from t_eb_reportattachment where fid = ?", new Object[]{att})) {
            assertEquals(rp, ds.next().getLong("freportprocess").longValue());
        }

        long keep = row(model, 42L, e01, p, d, v, "0", 0L, 0L);
        long dup = row(model, 42L, e01, p, d, v, "0", 0L, 0L);
        long blank = row(model, 42L, e0101, p, d, v, "0", 0L, 0L);
        // keep and dup are identical rows. blank and draft share template 42 and e0101 but differ
        // in status.
        long draft = row(model, 42L, e0101, p, d, v, "7", 0L, 0L);
        service.removeRepeatReportProcess(model);
        HashSet<Long> left = new HashSet<>();
        ReportProcessServiceImpl.getInstance().getReportProcessList(model).forEach(r -> left.add(r.getId()));
        // Exactly one of keep and dup survives, since the != holds only when one is present and
        // the other is not. draft and rp stay, and blank is removed.
        assertTrue(left.containsAll(Arrays.asList(draft, rp)) && left.contains(keep) != left.contains(dup));
        assertFalse(left.contains(blank));

        // A second fixture is created with argument "7". Its model appears in getAllBgmModelIdSet,
        // and the default fixture model does not.
        long bgm = ModelFixture.create("7").modelId();
        assertTrue(service.getAllBgmModelIdSet().contains(bgm));
        assertFalse(service.getAllBgmModelIdSet().contains(model));
    }
}
