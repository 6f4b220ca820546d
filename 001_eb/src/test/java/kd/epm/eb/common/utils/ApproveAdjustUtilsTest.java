/*
 * Tests ApproveAdjustUtils decisions on whether a report process may be adjusted and whether a
 * parent organisation's approval bill covers a template. Set-up stores a parameter setting with
 * adjust true for the model and makes a template id that approval bill entries can reference. bill
 * saves an approval bill for an organisation and status, process links a report process to it, and
 * view builds a FormView whose page cache carries the current organisation, period, version, data
 * type and entity view. The tests vary form id, custom parameter, organisation and page cache keys
 * and check each boolean result. ModelCacheContext is cleared after each test.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.testkit.ModelFixture;

/** Runs in 001_eb because the reject status comes from the eb app's ApproveBillService through dispatch. */
class ApproveAdjustUtilsTest {

    private ModelFixture f;
    private long template;

    @BeforeEach
    void setUp() {
        f = ModelFixture.create();
        // The template id is only generated, never saved as a template; it is used as a value in
        // bill entries and process rows.
        template = DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)",
                DB.genGlobalLongId(), f.modelId(), 12L, "{\"adjust\":true}");
    }

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * With withTemplate set, the bill gets one entry row whose tempid is this test's template,
     * which is what isParentEntityInApprove looks for.
     */
    private long bill(String org, String status, boolean withTemplate) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        b.set("modelid", f.modelId());
        b.set("eborgid", f.memberId("Entity", org));
        b.set("billstatus", status);
        b.set("dim_period", f.memberId("BudgetPeriod", "FY2026"));
        b.set("dim_version", f.memberId("Version", "V01"));
        b.set("dim_datatype", f.memberId("DataType", "Budget"));
        if (withTemplate) {
            b.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b.getLong("id");
    }

    private long process(long billId) {
        return save("eb_reportprocess", "approvebill", billId, "template", template).getLong("id");
    }

    private FormView view(String formId, String org) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        // The approveBill custom parameter is set to "1" on every view this helper builds; the
        // execute-task case clears it afterwards.
        p.setCustomParam("approveBill", "1");
        FormView view = new FormView(p, null);
        IPageCache cache = view.getPageCache();
        cache.put("current_org", String.valueOf(f.memberId("Entity", org)));
        cache.put("CURRENT_PERIOD", String.valueOf(f.memberId("BudgetPeriod", "FY2026")));
        cache.put("CURRENT_VERSION", String.valueOf(f.memberId("Version", "V01")));
        cache.put("CURRENT_DATATYPE", String.valueOf(f.memberId("DataType", "Budget")));
        cache.put("current_entity_view_id", String.valueOf(f.baseViewId("Entity")));
        return view;
    }

    @Test
    void rejectedReportMayBeAdjustedUnlessItsParentOrgIsInApproval() {
        ApproveAdjustUtils utils = ApproveAdjustUtils.getInstance();
        long rejected = process(bill("E01", "C", false));
        long audited = process(bill("E0102", "E", false));

        FormView own = view("eb_reportform", "E01");
        // For its own organisation E01 a rejected process may be adjusted, and the call is
        // expected to store "1" under approveAdjust in the page cache.
        assertTrue(utils.approveAdjust(f.modelId(), rejected, own, 0L));
        assertEquals("1", own.getPageCache().get("approveAdjust"));
        assertFalse(utils.approveAdjust(f.modelId(), audited, view("eb_reportform", "E01"), null));

        // A status B bill carrying the template on E01 makes the parent of E0101 count as in
        // approval, which then blocks adjusting from the child view.
        bill("E01", "B", true);
        FormView child = view("eb_reportform", "E0101");
        assertTrue(utils.isParentEntityInApprove(child, template, f.modelId()));
        assertFalse(utils.approveAdjust(f.modelId(), rejected, child, 0L));
        // E01's own view is expected not to report a parent in approval.
        assertFalse(utils.isParentEntityInApprove(view("eb_reportform", "E01"), template, f.modelId()));

        // Other form ids, and an execute-task view without the approveBill parameter, are expected
        // to refuse adjusting.
        assertFalse(utils.approveAdjust(f.modelId(), rejected, view("eb_reportquery_new", "E01"), 0L));
        FormView task = view("eb_executetask", "E01");
        task.getFormShowParameter().setCustomParam("approveBill", null);
        assertFalse(utils.approveAdjust(f.modelId(), rejected, task, 0L));
        assertFalse(utils.isParentEntityInApprove(Collections.emptyMap(), template, f.modelId(), null));
    }

    @Test
    void missingPageMembersComeFromTheTaskList() {
        long taskList = save("eb_tasklist", "year", f.memberId("BudgetPeriod", "FY2026"),
                "version", f.memberId("Version", "V01"), "datatype", f.memberId("DataType", "Budget")).getLong("id");
        bill("E01", "E", true);
        // This view has only organisation and entity view in its cache, so period, version and
        // data type must come from elsewhere.
        FormView view = new FormView(new FormShowParameter(), null);
        view.getPageCache().put("current_org", String.valueOf(f.memberId("Entity", "E0102")));
        view.getPageCache().put("current_entity_view_id", String.valueOf(f.baseViewId("Entity")));
        assertFalse(ApproveAdjustUtils.getInstance().isParentEntityInApprove(view, template, f.modelId()));
        // Pointing current_taskp at the task list supplies year, version and data type, and the
        // match is then expected to succeed.
        view.getPageCache().put("current_taskp", String.valueOf(taskList));
        assertTrue(ApproveAdjustUtils.getInstance().isParentEntityInApprove(view, template, f.modelId()));
        // A lastselect_Version of V02 is expected to win over the task list's V01, and no bill
        // exists for V02.
        view.getPageCache().put("lastselect_Version", String.valueOf(f.memberId("Version", "V02")));
        assertFalse(ApproveAdjustUtils.getInstance().isParentEntityInApprove(view, template, f.modelId()));
    }
}
