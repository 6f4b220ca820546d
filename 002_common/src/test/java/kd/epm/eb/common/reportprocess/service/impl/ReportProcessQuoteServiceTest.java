/*
 * Tests how ReportProcessQuoteService finds the tasks and report schemes that refer to
 * report-process rows. setUp stores three rows: r1 is t1/e0101, r2 is t1/e0102, and r3 is
 * t2/e0101, all on version v. A task list on v has a task process for t1/e0101, and a second task
 * list on V02 has one for t2/e0101. A scheme assigned to p/d/v covers t1 over e01 with range 50.
 * With this data, the task on v refers to r1, the scheme refers to r1 and r2, and r3 is referred
 * to by neither.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

class ReportProcessQuoteServiceTest extends ReportProcessTestBase {

    private final ReportProcessQuoteService service = ReportProcessQuoteService.getInstance();
    /**
     * Set by setUp before each test: t1 and t2 are stored templates, r1 to r3 are the report rows,
     * and the remaining fields are the ids the assertions compare against.
     */
    private long t1, t2, r1, r2, r3, taskList, otherTaskList, taskProcess, scheme, assign;

    @BeforeEach
    void setUp() {
        t1 = template(model, false);
        t2 = template(model, false);
        r1 = report(t1, e0101, v);
        r2 = report(t1, e0102, v);
        r3 = report(t2, e0101, v);
        taskList = stored("eb_tasklist", "model", model, "year", p, "datatype", d, "version", v);
        long task = stored("eb_task", "tasklist", taskList);
        // This task process has template t1 and org e0101, the same pair as r1, and its task list
        // is on version v.
        taskProcess = stored("eb_taskprocess", "task", task, "org", e0101, "orgview", view, "template", t1);
        otherTaskList = stored("eb_tasklist", "model", model, "year", p, "datatype", d,
                "version", f.memberId("Version", "V02"));
        long otherTask = stored("eb_task", "tasklist", otherTaskList);
        // This task process has the same template and org as r3, but its task list is on V02.
        stored("eb_taskprocess", "task", otherTask, "org", e0101, "orgview", view, "template", t2);
        scheme = stored("eb_rptscheme", "model", model, "orgview", view);
        assign = stored("eb_schemeassign", "model", model, "scheme", scheme, "year", p, "datatype", d, "version", v, "applyscope", "1");
        // Range 50 on e01 is what brings r1 (e0101) and r2 (e0102) under the scheme. t2 is not
        // listed, so r3 is not covered.
        stored("eb_templateorg", "scheme", scheme, "template", t1, "org", e01, "orgrange", 50, "templatetype", "0");
    }

    /**
     * Writes the table row and the entity eb_reportprocess under one id, both with status "0", so
     * lookups through SQL and through the ORM see the same record.
     */
    private long report(long template, long entity, long version) {
        long id = row(model, template, entity, p, d, version, "0", 0L, 0L);
        stored("eb_reportprocess", "id", id, "model", model, "template", template, "entity", entity, "period", p,
                "datatype", d, "version", version, "status", "0");
        return id;
    }

    @AfterEach
    void tearDown() {
        // Clearing orm.hugein.maxsize keeps the lowered limit set in filterAndCheckByProcessType
        // from affecting tests that run later.
        ModelCacheContext.remove();
        System.clearProperty("orm.hugein.maxsize");
    }

    @Test
    void getReportProcessQuoteFindsTasksAndSchemes() {
        // The result is grouped by process type. A row can appear under both TASK and REPORT, as
        // r1 does here.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = service.getReportProcessQuote(
                new HashSet<>(Arrays.asList(r1, r2, r3)), model);
        Set<ReportProcessQuote> task = quotes.get(ProcessTypeEnum.TASK);
        assertEquals(1, task.size());
        ReportProcessQuote q = task.iterator().next();
        assertEquals(r1, q.getReportProcessId().longValue());
        // For a task quote, the source id is the task list and the second source id is the task
        // process.
        assertEquals(taskList, q.getSourceId().longValue());
        assertEquals(taskProcess, q.getSourceId2().longValue());
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), quotes.get(ProcessTypeEnum.REPORT).stream()
                .map(ReportProcessQuote::getReportProcessId).collect(Collectors.toSet()));
        // With model 0 the result is empty, even for r3.
        assertTrue(service.getReportProcessQuote(r3, 0L).isEmpty());
    }

    @Test
    void schemeQuotesCarryTheAssignmentOfTheirVersion() {
        // r4 repeats r1's template and entity on V02. The scheme is assigned a second time for
        // V02, so each row should carry the assignment of its own version.
        long v2 = f.memberId("Version", "V02");
        long r4 = report(t1, e0101, v2);
        long assign2 = stored("eb_schemeassign", "model", model, "scheme", scheme, "year", p, "datatype", d, "version", v2,
                "applyscope", "1");
        Map<Long, Long> assignOf = service.getReportProcessQuote(new HashSet<>(Arrays.asList(r1, r4)), model)
                .get(ProcessTypeEnum.REPORT).stream()
                .collect(Collectors.toMap(ReportProcessQuote::getReportProcessId, ReportProcessQuote::getSourceId2));
        assertEquals(Long.valueOf(assign), assignOf.get(r1));
        assertEquals(Long.valueOf(assign2), assignOf.get(r4));
    }

    @Test
    void filterAndCheckByProcessType() {
        Set<Long> all = new HashSet<>(Arrays.asList(r1, r2, r3));
        // TASK gives r1 and r3: each has a task process with its template and org, even though
        // r3's task list is on V02. REPORT gives r1 and r2, the rows inside the scheme's e01
        // range.
        assertEquals(new HashSet<>(Arrays.asList(r1, r3)), service.filterReportProcessByProcessType(all, ProcessTypeEnum.TASK, model));
        assertEquals(new HashSet<>(Arrays.asList(r1, r2)), service.filterReportProcessByProcessType(all, ProcessTypeEnum.REPORT, model));
        assertTrue(service.filterReportProcessByProcessType(Collections.<Long>emptySet(), ProcessTypeEnum.TASK, model).isEmpty());

        // With a particular source id, r1 is found under taskList but r3 is not found under
        // otherTaskList. r2 is found under the scheme and r3 is not, and source id 0 matches
        // nothing.
        assertTrue(service.checkSchemeOrTaskHasProcessQuote(Collections.singleton(r1), ProcessTypeEnum.TASK, model, taskList));
        assertFalse(service.checkSchemeOrTaskHasProcessQuote(Collections.singleton(r3), ProcessTypeEnum.TASK, model, otherTaskList));
        assertTrue(service.checkSchemeOrTaskHasProcessQuote(Collections.singleton(r2), ProcessTypeEnum.REPORT, model, scheme));
        assertFalse(service.checkSchemeOrTaskHasProcessQuote(Collections.singleton(r3), ProcessTypeEnum.REPORT, model, scheme));
        assertFalse(service.checkSchemeOrTaskHasProcessQuote(Collections.singleton(r1), ProcessTypeEnum.TASK, model, 0L));

        // The in-list limit is set to 2, so passing three ids is expected to throw KDBizException.
        // tearDown clears the property afterwards.
        System.setProperty("orm.hugein.maxsize", "2");
        assertThrows(KDBizException.class, () -> service.filterReportProcessByProcessType(all, ProcessTypeEnum.TASK, model));
    }
}
