/*
 * JUnit tests for AppBillDataFilterService on a ModelFixture. The helpers scheme, approver and
 * USER come from ApprovePlanUtilTest. filterByPlans is checked for how it narrows a
 * CentralAppShowInfo according to the plans the current user approves; the other test covers
 * collecting bill entries, accounts allowed by data permission, accounts of a dataset, and the
 * business model of a report scheme.
 */
package kd.epm.eb.business.centralapproval;

import static kd.epm.eb.business.centralapproval.ApprovePlanUtilTest.USER;
import static kd.epm.eb.business.centralapproval.ApprovePlanUtilTest.approver;
import static kd.epm.eb.business.centralapproval.ApprovePlanUtilTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApprovePlan;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.testkit.ModelFixture;

class AppBillDataFilterServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * A plan counts as central exactly when a scheme list is given. It always gets a single PERSON
     * approver (null for the central plans in these tests), and its templates come from the
     * varargs.
     */
    private static ApprovePlan plan(String number, List<Long> schemes, Long person, Long... templates) {
        ApprovePlan plan = new ApprovePlan();
        plan.setNumber(number);
        plan.setCenApprove(schemes != null);
        plan.setCentralPlans(schemes);
        plan.setTemplates(new HashSet<>(Arrays.asList(templates)));
        Map<ApproverTypeEnum, List<ApproverDto>> approvers = new EnumMap<>(ApproverTypeEnum.class);
        approvers.put(ApproverTypeEnum.PERSON, Collections.singletonList(
                approver(ApproverTypeEnum.PERSON, person, null, null)));
        plan.setApprovers(approvers);
        return plan;
    }

    /**
     * Gives a fresh info for each scenario because filterByPlans changes it in place: templates
     * 101 to 104, entities E0101 and E0102, and the account set {-1}.
     */
    private static CentralAppShowInfo showInfo(ModelFixture fx) {
        CentralAppShowInfo info = new CentralAppShowInfo();
        info.setTemplates(new HashSet<>(Arrays.asList(101L, 102L, 103L, 104L)));
        info.setEntitySet(new HashSet<>(Arrays.asList(fx.memberId("Entity", "E0101"), fx.memberId("Entity", "E0102"))));
        info.setAccountSet(new HashSet<>(Collections.singleton(-1L)));
        return info;
    }

    @Test
    void narrowsBillToWhatTheApproverMaySee() {
        ModelFixture fx = ModelFixture.create();
        // S1 is built with E0101, A0101 and USER, and S2 with E0102, A0102 and user 7, so only S1
        // belongs to the current user.
        long s1 = scheme(fx, "S1", "E0101", RangeEnum.ONLY, "A0101", RangeEnum.ONLY, USER);
        long s2 = scheme(fx, "S2", "E0102", RangeEnum.ONLY, "A0102", RangeEnum.ONLY, 7L);
        ApproveBill bill = new ApproveBill(1L, "bill", "CA-001");
        AppBillDataFilterService service = AppBillDataFilterService.getInstance();

        CentralAppShowInfo info = showInfo(fx);
        service.filterByPlans(bill, Collections.singletonList(plan("P1", Arrays.asList(s1, s2), null, 101L, 102L)), info);
        assertEquals(Collections.singleton("P1"), info.getCurPlans());
        // Of the central plan's two schemes only S1 survives, and the templates, entities and
        // accounts shrink to those of P1 and S1.
        assertEquals(Collections.singleton(s1), info.getCurCentralScheme());
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), info.getTemplates());
        assertEquals(Collections.singleton(fx.memberId("Entity", "E0101")), info.getEntitySet());
        assertEquals(Collections.singleton(fx.memberId("Account", "A0101")), info.getAccountSet());

        info = showInfo(fx);
        service.filterByPlans(bill, Arrays.asList(plan("P1", Collections.singletonList(s2), null, 101L),
                plan("P2", null, USER, 103L), plan("P3", null, 7L, 104L)), info);
        // Of the three regular plans only P2 has USER as approver; its templates remain, while the
        // entities stay at two and the accounts at {-1}.
        assertEquals(Collections.singleton("P2"), info.getCurPlans());
        assertEquals(Collections.singleton(103L), info.getTemplates());
        assertEquals(2, info.getEntitySet().size());
        assertEquals(Collections.singleton(-1L), info.getAccountSet());

        // a regular plan the user does not approve leaves the central scheme's accounts in force
        info = showInfo(fx);
        service.filterByPlans(bill, Arrays.asList(plan("P1", Collections.singletonList(s1), null, 101L),
                plan("P3", null, 7L, 104L)), info);
        assertEquals(Collections.singleton(fx.memberId("Account", "A0101")), info.getAccountSet());
    }

    @Test
    void collectsEntriesAndPermittedAccounts() {
        ModelFixture fx = ModelFixture.create();
        AppBillDataFilterService service = AppBillDataFilterService.getInstance();
        Set<String> billNos = new HashSet<>();
        Set<Long> templates = new HashSet<>();
        Set<Long> orgs = new HashSet<>();
        service.getEntryInfos(Arrays.asList(entry("R1", 101L, fx.memberId("Entity", "E0101"), 0L),
                entry("R2", 102L, fx.memberId("Entity", "E0101"), fx.memberId("Entity", "E01"))),
                billNos, templates, orgs, fx.modelId());
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")), billNos);
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L)), templates);
        // The collected organisations are every Entity member of the fixture except one, E0102
        // among them.
        assertEquals(new HashSet<>(fx.members("Entity").values()).size() - 1, orgs.size());
        assertTrue(orgs.contains(fx.memberId("Entity", "E0102")));

        Set<Long> all = new HashSet<>(Arrays.asList(fx.memberId("Account", "A0101"), fx.memberId("Account", "A0102")));
        assertEquals(all, service.getAccountInPerm(fx.modelId(), fx.busModelId(), DataPermTypeEnum.WRITE, USER));
        long other = 2000002L;
        // User 2000002 has no permission rows yet and gets the same two accounts as USER.
        assertEquals(all, service.getAccountInPerm(fx.modelId(), fx.busModelId(), DataPermTypeEnum.WRITE, other));
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("eb_dimmembperm");
        perm.set("model", fx.modelId());
        perm.set("dimension", fx.dimId("Account"));
        perm.set("bizmodel", fx.busModelId());
        perm.set("user", other);
        perm.set("member", fx.memberId("Account", "A0102"));
        // One permission row for A0102 with permval 2 narrows that user's writable accounts to
        // A0102 alone.
        perm.set("permval", 2);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        assertEquals(Collections.singleton(fx.memberId("Account", "A0102")),
                service.getAccountInPerm(fx.modelId(), fx.busModelId(), DataPermTypeEnum.WRITE, other));
        // Dataset id 0 yields no accounts.
        assertTrue(service.getAllAccounts(fx.cache(), Collections.singleton(0L)).isEmpty());

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eb_rptscheme");
        scheme.set("bizrange", fx.busModelId());
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertEquals(Long.valueOf(fx.busModelId()), service.getBizModelFromScheme(scheme.getLong("id")));
        // An unknown scheme id gives 0, not null.
        assertEquals(Long.valueOf(0L), service.getBizModelFromScheme(-5L));
    }

    private static ApproveBillEntry entry(String billNo, Long template, Long entity, Long centralEntity) {
        ApproveBillEntry e = new ApproveBillEntry();
        e.setReportBillNo(billNo);
        e.setTemplate(template);
        e.setEntity(entity);
        e.setCentralEntity(centralEntity);
        return e;
    }
}
