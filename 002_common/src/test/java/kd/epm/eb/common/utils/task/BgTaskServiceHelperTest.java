/*
 * Tests the task-package helpers against tasks saved to the store: loading a package, building id
 * and dependency maps, grouping tasks into channels, rescheduling from an upstream deadline, and
 * checking references, dispatch, closing and deletion. Before each test, setUp saves four tasks
 * under a new package id. T01, T02 and T03 form a chain through relytasks, and T04 stands alone.
 * refMap is keyed by an upstream task id and holds the ids of the tasks that rely on it. The test
 * builds relyMap as the inverse of refMap and passes both to getChannels.
 */
package kd.epm.eb.common.utils.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.testkit.ModelFixture;

class BgTaskServiceHelperTest {

    private long pack;
    private DynamicObject t1;
    private DynamicObject t2;
    private DynamicObject t3;
    private DynamicObject t4;

    @BeforeEach
    void setUp() throws Exception {
        ModelFixture.initContext();
        // A new package id for each test keeps load(pack) limited to the four tasks saved below.
        pack = DB.genGlobalLongId();
        t1 = task("T01", 1, "2026-03-02", "2026-03-06", null);
        // T02 relies on T01 and T03 relies on T02, while T04 has no upstream task.
        t2 = task("T02", 2, "2026-03-03", "2026-03-04", t1);
        t3 = task("T03", 3, "2026-06-01", "2026-06-05", t2);
        t4 = task("T04", 4, "2026-03-02", "2026-03-03", null);
    }

    /**
     * Builds an eb_task in package pack with yyyy-MM-dd dates, open and with time 2, and saves it
     * at once so that getLong("id") works on the returned object. The relytasks row is added only
     * when rely is given.
     */
    private DynamicObject task(String number, int seq, String begin, String dead, DynamicObject rely) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_task");
        t.set("number", number);
        t.set("name", number);
        t.set("tasklist", pack);
        t.set("taskseq", seq);
        t.set("begintime", f.parse(begin));
        t.set("deadline", f.parse(dead));
        t.set("time", 2);
        t.set("isclosed", false);
        if (rely != null) {
            t.getDynamicObjectCollection("relytasks").addNew().set("fbasedataid", rely);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    /**
     * Joins task numbers with single spaces and trims the trailing one, so T01 and T02 give "T01
     * T02" and an empty array gives "".
     */
    private static String numbers(DynamicObject[] tasks) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject t : tasks) {
            sb.append(t.getString("number")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void channelsGroupDependentTasksByLevel() {
        DynamicObject[] tasks = BgTaskServiceHelper.load(pack);
        // The expected order T01 to T04 is the same as their taskseq values 1 to 4.
        assertEquals("T01 T02 T03 T04", numbers(tasks));
        Map<Long, DynamicObject> taskMap = BgTaskServiceHelper.getTaskMap(tasks);
        Map<Long, Set<Long>> refMap = BgTaskServiceHelper.getRefMap(tasks);
        // Only tasks that another task relies on get an entry: T01 (for T02) and T02 (for T03).
        assertEquals(2, refMap.size());
        assertEquals(java.util.Collections.singleton(t2.getLong("id")), refMap.get(t1.getLong("id")));
        Map<Long, Set<Long>> relyMap = new HashMap<>();
        // Inverts refMap by adding each upstream id to the set of every task that relies on it,
        // giving T02 → {T01} and T03 → {T02}.
        refMap.forEach((rely, refs) -> refs.forEach(r -> relyMap.computeIfAbsent(r, k -> new HashSet<>()).add(rely)));

        // Each channel is a list of levels, and each level is an array of tasks. The chain T01 →
        // T02 → T03 gives one channel with three single-task levels, and T04 gets a channel of its
        // own.
        List<List<DynamicObject[]>> channels = BgTaskServiceHelper.getChannels(tasks, taskMap, relyMap, refMap);
        assertEquals(2, channels.size());
        assertEquals(3, channels.get(0).size());
        assertEquals("T01", numbers(channels.get(0).get(0)));
        assertEquals("T02", numbers(channels.get(0).get(1)));
        assertEquals("T03", numbers(channels.get(0).get(2)));
        assertEquals("T04", numbers(channels.get(1).get(0)));

        // Package 0 loads as null, and null tasks give no channels.
        assertNull(BgTaskServiceHelper.load(0L));
        assertTrue(BgTaskServiceHelper.getChannels(null, taskMap, relyMap, refMap).isEmpty());
        // The expected next sequence is the highest taskseq plus one, 4 + 1 = 5, and 1 when the
        // package is null.
        assertEquals(5, BgTaskServiceHelper.queryMaxSeq(pack));
        assertEquals(1, BgTaskServiceHelper.queryMaxSeq(null));
    }

    @Test
    void rescheduleFollowsTheLatestUpstreamDeadline() {
        DynamicObject[] tasks = BgTaskServiceHelper.load(pack);
        Map<Long, DynamicObject> taskMap = BgTaskServiceHelper.getTaskMap(tasks);
        Map<Long, Set<Long>> refMap = BgTaskServiceHelper.getRefMap(tasks);
        List<DynamicObject> up = new ArrayList<>();
        // Only upstream task of T02 is T01, whose deadline is 2026-03-06. T02 is moved to begin on
        // that day with deadline 2026-03-10, and it is the only task collected into up.
        BgTaskServiceHelper.updateTaskTime(taskMap.get(t2.getLong("id")), refMap, taskMap, up);
        assertEquals(1, up.size());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2026-03-06", f.format(up.get(0).getDate("begintime")));
        assertEquals("2026-03-10", f.format(up.get(0).getDate("deadline")));
    }

    @Test
    void referencesDispatchCloseAndDelete() {
        Long id1 = t1.getLong("id");
        Long id2 = t2.getLong("id");
        Long id3 = t3.getLong("id");
        Long id4 = t4.getLong("id");
        // T01 counts as referenced because T02 relies on it. T03 and T04 have no dependents, and
        // an empty array gives false.
        assertTrue(BgTaskServiceHelper.checkRefTask(new Long[]{id1}));
        assertFalse(BgTaskServiceHelper.checkRefTask(new Long[]{id3, id4}));
        assertFalse(BgTaskServiceHelper.checkRefTask(new Long[0]));

        // The process row on T02 makes it count as dispatched. The taskorg row on T04 lets the
        // delete below be checked for removing related rows.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess");
        process.set("task", id2);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("eb_taskorg");
        org.set("taskid", id4);
        SaveServiceHelper.save(new DynamicObject[]{process, org});
        assertTrue(BgTaskServiceHelper.checkTaskDisPatch(new Long[]{id2}));
        assertFalse(BgTaskServiceHelper.checkTaskDisPatch(new Long[]{id1}));

        // Only the given ids are closed; T03 is read back from the package query still open.
        BgTaskServiceHelper.setTaskClosed(new Long[]{id1, id2}, true);
        QFilter[] packFilter = new QFilter("tasklist", "=", pack).toArray();
        Map<Long, Boolean> closed = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "id, isclosed", packFilter)) {
            closed.put(row.getLong("id"), row.getBoolean("isclosed"));
        }
        assertEquals(Boolean.TRUE, closed.get(id1));
        assertEquals(Boolean.TRUE, closed.get(id2));
        assertEquals(Boolean.FALSE, closed.get(id3));

        // The first delete of T04 reports true and a repeat reports false, since the row is gone.
        // null also gives false, and T04's eb_taskorg row is removed with the task.
        assertTrue(BgTaskServiceHelper.delete(new Long[]{id4}));
        assertFalse(BgTaskServiceHelper.delete(new Long[]{id4}));
        assertFalse(BgTaskServiceHelper.delete(null));
        assertEquals("T01 T02 T03", numbers(BgTaskServiceHelper.load(pack)));
        assertFalse(QueryServiceHelper.exists("eb_taskorg", new QFilter("taskid", "=", id4).toArray()));
    }
}
