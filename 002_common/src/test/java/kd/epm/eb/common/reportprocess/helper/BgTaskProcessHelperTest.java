/*
 * Checks how task-process records of one task list are matched to report-process rows and their
 * statuses, through BgTaskProcessHelper and ReportProcessUtil. setUp stores three report rows and
 * one task list on period p, data type d and version v, with a single task and three task
 * processes under it. Two of the report rows are on v and one is on v2; two of the task processes
 * list the fixture user as executor. Each report row is written both to table t_eb_reportprocess
 * and to entity eb_reportprocess under one id, so lookups that go through either the SQL table or
 * the ORM entity find the same record.
 */
package kd.epm.eb.common.reportprocess.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.task.PreTaskMonitorLogic;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessTestBase;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.QFBuilder;

class BgTaskProcessHelperTest extends ReportProcessTestBase {

    /**
     * The template ids are plain numbers. No template entity is stored for them; the report and
     * task-process rows only refer to them.
     */
    private long v2, t1 = 51L, t2 = 52L;
    /**
     * These ids are filled by setUp, which runs after the base class has created the model, so
     * fields such as e0101 and d are already set.
     */
    private long taskList, task, tp1, tp2, tp3, r1, r2;

    /** a report process row in t_eb_reportprocess and the same object in the ORM entity eb_reportprocess */
    static long report(long model, long template, long entity, long p, long d, long v, String status) {
        // Inserts the table row with bill and modifier 0 and keeps its generated id. Passing that
        // id as "id" to stored() overrides the id obj() assigns, so the entity object and the
        // table row share one key.
        long id = row(model, template, entity, p, d, v, status, 0L, 0L);
        stored("eb_reportprocess", "id", id, "model", model, "template", template, "entity", entity, "period", p,
                "datatype", d, "version", v, "status", status);
        return id;
    }

    @BeforeEach
    void setUp() {
        // V02 is resolved here rather than in a field initialiser because the fixture f only
        // exists once the base class's @BeforeEach has run.
        v2 = f.memberId("Version", "V02");
        r1 = report(model, t1, e0101, p, d, v, "3");
        r2 = report(model, t2, e0102, p, d, v, "7");
        // This row has the same template and entity as r1 but is on v2. Lookups scoped to the task
        // list, which is on v, are expected to ignore it.
        report(model, t1, e0101, p, d, v2, "5");
        taskList = stored("eb_tasklist", "model", model, "year", p, "datatype", d, "version", v);
        task = stored("eb_task", "tasklist", taskList);
        tp1 = taskProcess(t1, e0101, true);
        tp2 = taskProcess(t2, e0102, false);
        // tp3 pairs t2 with e0101, and no report row has that combination, so tp3 has nothing to
        // link to.
        tp3 = taskProcess(t2, e0101, true);
    }

    /**
     * Stores one task process under the shared task. When mine is true, the fixture user is added
     * to the executors collection before saving. The id is read back from the object, where obj()
     * set it before the save.
     */
    private long taskProcess(long template, long org, boolean mine) {
        DynamicObject tp = obj("eb_taskprocess", "task", task, "org", org, "template", template, "templatetype", "eb_templateentity");
        if (mine) {
            // USER_ID is held as a string, but the executor base-data reference is set as a long.
            tp.getDynamicObjectCollection("executors").addNew().set("fbasedataid", Long.parseLong(ModelFixture.USER_ID));
        }
        SaveServiceHelper.save(new DynamicObject[]{tp});
        return tp.getLong("id");
    }

    @Test
    void taskProcessesLinkToTheirReports() {
        // Keys are entity#template#task. For r1 that is e0101#51#task, mapped to tp1. tp3 does not
        // appear because neither r1 nor r2 has template t2 with entity e0101.
        Map<String, Long> linked = BgTaskProcessHelper.getTaskProcessIdSetFromRptProcess(Collections.singleton(taskList),
                new HashSet<>(Arrays.asList(r1, r2)), model);
        Map<String, Long> expected = new HashMap<>();
        expected.put(e0101 + "#" + t1 + "#" + task, tp1);
        expected.put(e0102 + "#" + t2 + "#" + task, tp2);
        assertEquals(expected, linked);
        // With an empty set of report ids, the result is an empty map rather than a failure.
        assertTrue(BgTaskProcessHelper.getTaskProcessIdSetFromRptProcess(Collections.singleton(taskList),
                Collections.<Long>emptySet(), model).isEmpty());

        Map<Long, String> status = new HashMap<>();
        // The call fills the map with task-process id to report status and returns false. The two
        // calls below, one whose filter matches no task and one with a null model, both return
        // true.
        assertEquals(false, BgTaskProcessHelper.loadReportProcessStatus(model, new QFBuilder("task", "=", task), status));
        Map<Long, String> expectedStatus = new HashMap<>();
        expectedStatus.put(tp1, "3");
        expectedStatus.put(tp2, "7");
        assertEquals(expectedStatus, status);
        // The status map is reused from the call above; these two calls only have their boolean
        // result checked.
        assertTrue(BgTaskProcessHelper.loadReportProcessStatus(model, new QFBuilder("task", "=", -1L), status));
        assertTrue(BgTaskProcessHelper.loadReportProcessStatus(null, new QFBuilder(), status));
    }

    @Test
    void reportProcessUtilMapsTaskProcesses() {
        // With the flag false, statuses come back for both linked task processes, keyed by the
        // task-process id as a string. With it true, only tp1 remains: it has the fixture user as
        // executor and a report row. tp3 also has that executor but has no report row.
        Map<String, String> all = ReportProcessUtil.getReportProcessStatus(model, new QFilter("task", "=", task), false);
        assertEquals(2, all.size());
        assertEquals("3", all.get(String.valueOf(tp1)));
        assertEquals(Collections.singletonMap(String.valueOf(tp1), "3"),
                ReportProcessUtil.getReportProcessStatus(model, new QFilter("task", "=", task), true));

        // tp3 is left out of the result because it has no matching report row, so only two of the
        // three ids map.
        Map<Long, Long> toReport = ReportProcessUtil.getTaskProcessToReportProcessMap(model, new HashSet<>(Arrays.asList(tp1, tp2, tp3)));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(tp1, r1);
        expected.put(tp2, r2);
        assertEquals(expected, toReport);

        // The entity is passed by its member number, not its id. t2 with E0101 has no row, so the
        // next call returns 0 rather than null.
        assertEquals(r1, ReportProcessUtil.getReportProcessId(model, t1, "E0101", p, v, d, view).longValue());
        assertEquals(0L, ReportProcessUtil.getReportProcessId(model, t2, "E0101", p, v, d, view).longValue());
        assertEquals(t1, ReportProcessUtil.getDimensionIdByReportProcess(r1).get("template").longValue());
        // BY_ORG keeps the task processes whose org is e0101, which are tp1 and tp3. BY_TASK
        // returns all three task processes of the task, whatever their org.
        assertEquals(new HashSet<>(Arrays.asList(tp1, tp3)), ReportProcessUtil.getSubTaskRelTaskProcess(
                Collections.singleton(task), PreTaskMonitorLogic.BY_ORG, e0101).get(task));
        assertEquals(3, ReportProcessUtil.getSubTaskRelTaskProcess(
                Collections.singleton(task), PreTaskMonitorLogic.BY_TASK, e0101).get(task).size());
    }
}
