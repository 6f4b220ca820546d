/*
 * Exercises ReportSDKUtils lookups that find report process rows matching a tracked data cell
 * under a report scheme. Set-up writes a scheme and its two template-to-organisation rows, a
 * scheme assignment for FY2026, Budget and V01, and a member quote tying Account A0102 to template
 * t2. Each test then inserts process rows with process, builds a DataTracking with tracking and
 * compares what is found. One test covers the broad cell lookup. The other covers the exact lookup
 * by template, a TASK type, a missing business model and an organisation outside the scheme.
 * ModelCacheContext is cleared after each test.
 */
package kd.epm.eb.common.sdk.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.testkit.ModelFixture;

/** Runs in 001_eb because the template quote filter is the eb app's MemberQuoteService reached through dispatch. */
class ReportSDKUtilsTest {

    private ModelFixture f;
    private long scheme;
    private long assign;
    private long t1;
    private long t2;

    @BeforeEach
    void setUp() {
        f = ModelFixture.create();
        // Scheme and assignment ids are made up front because the raw SQL inserts below refer to
        // them before and after one another.
        scheme = DB.genGlobalLongId();
        assign = DB.genGlobalLongId();
        t1 = template("TPL1");
        t2 = template("TPL2");
        sql("insert into t_eb_rptscheme (fid, fmodelid, fbizrangeid, fstatus, forgviewid) values (?, ?, ?, '1', ?)",
                scheme, f.modelId(), f.busModelId(), f.entityViewId());
        // Both templates are assigned to organisation E01 under the same scheme, so template
        // choice alone does not separate their processes.
        for (long t : new long[]{t1, t2}) {
            sql("insert into t_eb_templateorg (fid, fschemeid, ftemplateid, fapplytemplateid, forgid, forgrange) "
                    + "values (?, ?, ?, 0, ?, 10)", DB.genGlobalLongId(), scheme, t, f.memberId("Entity", "E01"));
        }
        sql("insert into t_eb_schemeassign (fid, fmodelid, fbizrangeid, fschemeid, fyearid, fdatatypeid, fversionid) "
                + "values (?, ?, ?, ?, ?, ?, ?)", assign, f.modelId(), f.busModelId(), scheme,
                f.memberId("BudgetPeriod", "FY2026"), f.memberId("DataType", "Budget"), f.memberId("Version", "V01"));
        // This quote lets the quote filter act on t2; the first test expects t2's process to be
        // left out for the tracked cell.
        sql("insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, fmembertype, fresourcetype, fresourceid) "
                + "values (?, ?, ?, ?, ?, ?, ?)", DB.genGlobalLongId(), f.modelId(), f.dimId("Account"),
                f.memberId("Account", "A0102"), MemberTypeEnum.MEMBER.getType(), MemberQuoteResourceEnum.Template.getType(), t2);
    }

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static void sql(String sql, Object... params) {
        DB.execute(BgBaseConstant.epm, sql, params);
    }

    /**
     * Templates are saved through the entity layer, which assigns the id returned here.
     */
    private long template(String number) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_templateentity");
        t.set("number", number);
        t.set("name", number + " name");
        t.set("model", f.modelId());
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    /**
     * The period argument is a BudgetPeriod member number such as "FY2026.M01"; datatype is always
     * Budget and status is stored as given.
     */
    private long process(long template, String entity, String version, String period, String status) {
        long id = DB.genGlobalLongId();
        sql("insert into t_eb_reportprocess (fid, fmodel, ftemplate, fentity, fversion, fdatatype, fperiod, fstatus) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", id, f.modelId(), template, f.memberId("Entity", entity),
                f.memberId("Version", version), f.memberId("DataType", "Budget"), f.memberId("BudgetPeriod", period), status);
        return id;
    }

    private ReportSDKUtils.DataTracking tracking(String entity) {
        ReportSDKUtils.DataTracking d = new ReportSDKUtils.DataTracking();
        d.modelId = f.modelId();
        d.busModelId = f.busModelId();
        d.assignId = assign;
        // The fixture's first-leaf map is copied into a new LinkedHashMap, so replacing Entity
        // below changes only this tracking object and keeps the map's insertion order.
        d.member = new LinkedHashMap<>(f.firstLeaves());
        d.member.put("Entity", entity);
        return d;
    }

    private static Map<Long, ReportProcessPojo> byId(List<ReportProcessPojo> list) {
        // Results are keyed by process id in a TreeMap, so keys come out ascending and a duplicate
        // id keeps the first pojo.
        return list.stream().collect(Collectors.toMap(ReportProcessPojo::getReportProcessIdLong, p -> p, (a, b) -> a, TreeMap::new));
    }

    @Test
    void findsTheSchemeProcessesOfTheCell() {
        // Of these five rows, only month and quarter are expected back: V02, template t2 and
        // entity E0102 each fall outside the tracked cell or its scheme.
        long month = process(t1, "E0101", "V01", "FY2026.M01", "2");
        long quarter = process(t1, "E0101", "V01", "FY2026.M04", "1");
        long otherVersion = process(t1, "E0101", "V02", "FY2026.M01", "2");
        process(t2, "E0101", "V01", "FY2026.M01", "2");
        process(t1, "E0102", "V01", "FY2026.M02", "0");

        Map<Long, ReportProcessPojo> found = byId(ReportSDKUtils.get().getReportProcessIds(tracking("E0101"), f.cache(),
                ProcessTypeEnum.REPORT));
        // The expected ids are sorted so they line up with the ascending TreeMap keys.
        assertEquals(Arrays.asList(month, quarter).stream().sorted().collect(Collectors.toList()),
                new java.util.ArrayList<>(found.keySet()), "other version " + otherVersion + " must not match");
        ReportProcessPojo p = found.get(month);
        assertEquals(Long.valueOf(scheme), p.getReportOrTaskIdLong());
        assertEquals("REPORT", p.getReportProcessTypeString());
        assertEquals("TPL1", p.getTemplatePojo().getTemplateNumberString());
        assertEquals("2", p.getStatusString());
        // Member pojos are expected in the order entity, version, data type, period.
        assertEquals(Arrays.asList("E0101", "V01", "Budget", "FY2026.M01"),
                p.getMemberPojoList().stream().map(MemberPojo::getMemberNumberString).collect(Collectors.toList()));
    }

    @Test
    void exactLookUpByTemplateAndCheckedInput() {
        long month = process(t1, "E0101", "V01", "FY2026.M01", "2");
        process(t1, "E0101", "V01", "FY2026.M02", "2");
        ReportSDKUtils.DataTracking d = tracking("E0101");
        // Explicit period, version and data type ids narrow the lookup to FY2026.M01, so the M02
        // row of the same template is not expected back.
        d.budgetPeriodId = f.memberId("BudgetPeriod", "FY2026.M01");
        d.versionId = f.memberId("Version", "V01");
        d.dataTypeId = f.memberId("DataType", "Budget");
        List<ReportProcessPojo> exact = ReportSDKUtils.get().getReportProcessIdsNew(d, f.cache(), ProcessTypeEnum.REPORT,
                Collections.singletonList(t1));
        assertEquals(1, exact.size());
        assertEquals(Long.valueOf(month), exact.get(0).getReportProcessIdLong());
        // The same filters with the TASK process type are expected to find nothing.
        assertTrue(ReportSDKUtils.get().getReportProcessIdsNew(d, f.cache(), ProcessTypeEnum.TASK,
                Collections.singletonList(t1)).isEmpty());

        ReportSDKUtils.DataTracking noBusModel = tracking("E0101");
        // With no business model id the lookup is expected to return an empty list instead of
        // throwing.
        noBusModel.busModelId = null;
        assertTrue(ReportSDKUtils.get().getReportProcessIds(noBusModel, f.cache(), ProcessTypeEnum.REPORT).isEmpty());
        // E0102 is expected to have no organisation range under this scheme, so the lookup throws
        // with the message checked below.
        KDBizException outside = assertThrows(KDBizException.class, () -> ReportSDKUtils.get()
                .getReportProcessIds(tracking("E0102"), f.cache(), ProcessTypeEnum.REPORT));
        assertEquals("没有组织维度成员范围。", outside.getMessage());
    }
}
