/*
 * Exercises CommonCheckUtil's cell checks against a fixture model. Each test first writes records
 * through the save helpers: a data-lock scheme, an application scenario, or changed member
 * attributes. It then builds cells as dimension-to-member maps and asserts which cells pass each
 * check. Every cell starts from the fixture's first leaf of each dimension and overrides only the
 * pairs a case names, so each case differs from the baseline in the dimensions it lists. The
 * fixture is rebuilt before every test, and the model cache context is removed after it.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.testkit.ModelFixture;

class CommonCheckUtilTest {

    /**
     * Recreated for every test; supplies the model and business-model ids, member ids, the model
     * cache and the default leaf member of each dimension.
     */
    private ModelFixture f;

    @BeforeEach
    void setUp() {
        f = ModelFixture.create();
    }

    @AfterEach
    void tearDown() {
        // Removes the model cache context so the next test does not start with the one built for
        // this fixture.
        ModelCacheContext.remove();
    }

    /**
     * Takes alternating dimension and member arguments, so cell("Version", "V02") replaces only
     * the Version member; an odd count fails at dimMember[i + 1].
     */
    private Map<String, String> cell(String... dimMember) {
        // Copying into a LinkedHashMap keeps the fixture's dimension order and leaves the map
        // returned by firstLeaves() untouched by the overrides.
        Map<String, String> cell = new LinkedHashMap<>(f.firstLeaves());
        for (int i = 0; i < dimMember.length; i += 2) {
            cell.put(dimMember[i], dimMember[i + 1]);
        }
        return cell;
    }

    /**
     * Loads one member row by its fixture id from the tree entity SysDimensionEnum gives for the
     * dimension number, applies alternating field-name/value pairs and saves the row back.
     */
    private void update(String dim, String number, Object... kv) {
        DynamicObject m = BusinessDataServiceHelper.loadSingle(f.memberId(dim, number),
                SysDimensionEnum.getMemberTreemodelByNumber(dim));
        for (int i = 0; i < kv.length; i += 2) {
            m.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{m});
    }

    @Test
    void lockedCellsAreFoundThroughTheLockScheme() {
        // Lock scheme for the fixture's business model on version V01, data type Budget and audit
        // trail ATNone, with one entry row for entity E01 and period FY2026.Q1.
        DynamicObject lockCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
        lockCase.set("model", f.modelId());
        lockCase.set("bizmodel", f.busModelId());
        lockCase.set("status", "1");
        lockCase.set("version", "V01");
        lockCase.set("datatype", "Budget");
        lockCase.set("audittrail", "ATNone");
        DynamicObject row = lockCase.getDynamicObjectCollection("entryentity").addNew();
        row.set("entity", "E01");
        row.set("period", "FY2026.Q1");
        SaveServiceHelper.save(new DynamicObject[]{lockCase});

        // A default cell moved to M02, which lies inside the locked Q1, counts as locked; M04 lies
        // outside Q1, V02 is not the scheme's version, and a null model id gives false instead of
        // throwing.
        assertTrue(CommonCheckUtil.checkDataLock(f.modelId(), f.busModelId(), cell("BudgetPeriod", "FY2026.M02")));
        assertFalse(CommonCheckUtil.checkDataLock(f.modelId(), f.busModelId(), cell("BudgetPeriod", "FY2026.M04")));
        assertFalse(CommonCheckUtil.checkDataLock(f.modelId(), f.busModelId(), cell("Version", "V02")));
        assertFalse(CommonCheckUtil.checkDataLock(null, f.busModelId(), cell()));
    }

    @Test
    void cellAndMemberPredicates() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // A scenario numbered rollbudget is attached to the Budget data type, starting 2026-03-01;
        // M01 ends before that start and M04 ends after it.
        DynamicObject scenario = BusinessDataServiceHelper.newDynamicObject("epm_applicationscenario");
        scenario.set("number", "rollbudget");
        SaveServiceHelper.save(new DynamicObject[]{scenario});
        update("DataType", "Budget", "bizmodel", scenario, "datestart", day.parse("2026-03-01"));
        update("BudgetPeriod", "FY2026.M01", "enddate", day.parse("2026-01-31"));
        update("BudgetPeriod", "FY2026.M04", "enddate", day.parse("2026-04-30"));
        // Setting ATNone's use to DECOMPOSE is what the REPORT_EDIT and cut/delete assertions
        // below react to.
        update("AuditTrail", "ATNone", "use", AuditTrailUseEnum.DECOMPOSE.getCode());
        IModelCacheHelper cache = f.cache();

        // The default leaves form a leaf cell for the business model; with E01 swapped in, the
        // cell is no longer one.
        assertTrue(CommonCheckUtil.cellIsLeafByBusModel(cell(), cache, f.busModelId()));
        assertFalse(CommonCheckUtil.cellIsLeafByBusModel(cell("Entity", "E01"), cache, f.busModelId()));
        // The default cell passes the rolling-budget check; moving only the period to M04, whose
        // end date lies after the 2026-03-01 start, or only the data type to Actual makes it fail.
        assertTrue(CommonCheckUtil.checkRollBudget(f.modelId(), cell()));
        assertFalse(CommonCheckUtil.checkRollBudget(f.modelId(), cell("BudgetPeriod", "FY2026.M04")));
        assertFalse(CommonCheckUtil.checkRollBudget(f.modelId(), cell("DataType", "Actual")));
        // Only the EBChanges change-type member passes; CurrentPeriod and a null cell both give
        // false.
        assertTrue(CommonCheckUtil.checkChangeType(cell("ChangeType", "EBChanges")));
        assertFalse(CommonCheckUtil.checkChangeType(cell("ChangeType", "CurrentPeriod")));
        assertFalse(CommonCheckUtil.checkChangeType(null));
        // REPORT_EDIT is allowed on AT01, refused on ATNone after its use became DECOMPOSE, and
        // refused on a member the cache does not hold.
        assertTrue(CommonCheckUtil.checkAuditTrailUse(cache, cell("AuditTrail", "AT01"), AuditTrailUseEnum.REPORT_EDIT));
        assertFalse(CommonCheckUtil.checkAuditTrailUse(cache, cell("AuditTrail", "ATNone"), AuditTrailUseEnum.REPORT_EDIT));
        assertFalse(CommonCheckUtil.checkAuditTrailUse(cache, cell("AuditTrail", "nosuch"), AuditTrailUseEnum.REPORT_EDIT));
        // Cut or delete is refused for AT01 and allowed for ATNone, the reverse of the report-edit
        // results above.
        assertFalse(CommonCheckUtil.checkCanCutOrDelete(cache, "AT01"));
        assertTrue(CommonCheckUtil.checkCanCutOrDelete(cache, "ATNone"));
    }
}
