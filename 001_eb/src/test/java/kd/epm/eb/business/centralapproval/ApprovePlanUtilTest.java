/*
 * Tests ApprovePlanUtil on its own. It loads central schemes with their account and entity ranges
 * expanded, finds where schemes overlap, checks number uniqueness, updates status and deletes
 * schemes. It also resolves approvers by person, by reporting relation and by workflow role, and
 * reads plan numbers from workflow process variables. The static USER, member, scheme and approver
 * helpers are shared with other tests in the package. tearDown clears the model cache context and
 * WorkflowServiceHelper, because the workflow test stores next-node data there under a business
 * key.
 */
package kd.epm.eb.business.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;
import kd.epm.eb.common.centralapproval.CentralSchemeMutexInfo;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.testkit.ModelFixture;

class ApprovePlanUtilTest {

    /**
     * Parses the fixture's user id string once, so it can be stored as a checker id and compared
     * with the Long sets the utility returns.
     */
    static final long USER = Long.parseLong(ModelFixture.USER_ID);

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
        WorkflowServiceHelper.clear();
    }

    /**
     * Loads the member's full record from the tree entity SysDimensionEnum gives for the dimension
     * number, because the scheme's fields take loaded base-data objects, not ids.
     */
    static DynamicObject member(ModelFixture fx, String dim, String number) {
        return BusinessDataServiceHelper.loadSingle(fx.memberId(dim, number),
                SysDimensionEnum.getMemberTreemodelByNumber(dim));
    }

    /** an eb_centralscheme with one account row, one entity row and its checkers */
    static long scheme(ModelFixture fx, String number, String entity, RangeEnum entityRange, String account,
                       RangeEnum accountRange, Long... checkers) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("eb_centralscheme");
        s.set("number", number);
        s.set("name", number + " name");
        s.set("status", true);
        s.set("model", BusinessDataServiceHelper.loadSingle(fx.modelId(), "epm_model"));
        // The header entity is always E01, and each entity row's collecting org is E01 too; only
        // the row's own entity and range vary per call.
        s.set("entitynumber", member(fx, "Entity", "E01"));
        DynamicObject acc = s.getDynamicObjectCollection("entryentity1").addNew();
        acc.set("accountnumber", member(fx, "Account", account));
        // Ranges are stored by their enum index.
        acc.set("accountscope", accountRange.getIndex());
        DynamicObject org = s.getDynamicObjectCollection("entryentity2").addNew();
        org.set("entitynumber1", member(fx, "Entity", entity));
        org.set("orgscope", entityRange.getIndex());
        org.set("collectorg", member(fx, "Entity", "E01"));
        // Each checker adds one row to the entity row's multi-value checker field; S3 passes none,
        // so its row has no checker.
        for (Long checker : checkers) {
            org.getDynamicObjectCollection("checker").addNew().set("fbasedataid", checker);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        // The id is read after the save.
        return s.getLong("id");
    }

    static ApproverDto approver(ApproverTypeEnum type, Long person, String relation, String referField) {
        ApproverDto dto = new ApproverDto();
        dto.setAuditortype(type.getValue());
        dto.setPerson(person);
        dto.setRelation(relation);
        dto.setReferenceperson(referField);
        return dto;
    }

    @Test
    void loadsMaintainsAndComparesCentralSchemes() {
        ModelFixture fx = ModelFixture.create();
        // S1 spans all of E01 and all-detail A01 with USER as checker. S2 covers only E0101 and
        // A0102 with checker 7L. S3 covers only E0102 and A01 and has no checker.
        long s1 = scheme(fx, "S1", "E01", RangeEnum.ALL, "A01", RangeEnum.ALL_DETAIL, USER);
        long s2 = scheme(fx, "S2", "E0101", RangeEnum.ONLY, "A0102", RangeEnum.ONLY, 7L);
        long s3 = scheme(fx, "S3", "E0102", RangeEnum.ONLY, "A01", RangeEnum.ONLY);
        ApprovePlanUtil util = ApprovePlanUtil.getInstance();

        // ALL_DETAIL on A01 is expected to give the leaves A0101 and A0102 but not A01 itself. The
        // entity count is 3 with the flag false; with true it is only E0101 and E0102.
        CentralScheme c1 = util.getCentralSchemesById(Collections.singletonList(s1), false).get(0);
        assertEquals(new HashSet<>(Arrays.asList(fx.memberId("Account", "A0101"), fx.memberId("Account", "A0102"))),
                c1.getAccounts());
        assertEquals(3, c1.getEntities().size());
        assertEquals(Collections.singleton(USER), c1.getApprovers());
        assertEquals(new HashSet<>(Arrays.asList(fx.memberId("Entity", "E0101"), fx.memberId("Entity", "E0102"))),
                util.getCentralSchemesById(Collections.singletonList(s1), true).get(0).getEntities());

        // S1 is compared against S2 and S3. S2 overlaps S1 on A0102 and E0101, so it is reported.
        // S3 is left out: A01 with ONLY does not meet S1's expanded accounts {A0101, A0102}.
        Map<Long, CentralSchemeMutexInfo> mutex = util.getCentralSchemeMutexInfo(Collections.singleton(s1),
                new HashSet<>(Arrays.asList(s2, s3)));
        assertEquals(Collections.singleton(s2), mutex.keySet());
        assertEquals(Collections.singleton(fx.memberId("Account", "A0102")), mutex.get(s2).getMutexAccounts());
        assertEquals(Collections.singleton(fx.memberId("Entity", "E0101")), mutex.get(s2).getMutexEntities());

        // S2 is found by number. Passing s2's own id excludes that record, so the number no longer
        // counts as taken, and an unknown number with id 0L is not found either.
        assertTrue(util.exist(fx.modelId(), "number", "S2", null));
        assertFalse(util.exist(fx.modelId(), "number", "S2", s2));
        assertFalse(util.exist(fx.modelId(), "number", "S9", 0L));

        // Disabling s1 and s2 is expected to stamp USER as modifier, while s3 keeps status true.
        util.updateStatus(false, Arrays.asList(s1, s2));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(s2, "eb_centralscheme");
        assertFalse(stored.getBoolean("status"));
        assertEquals(USER, stored.getLong("modifier"));
        assertTrue(BusinessDataServiceHelper.loadSingle(s3, "eb_centralscheme").getBoolean("status"));

        // After s3 is deleted, the model lookup returns only the two schemes left.
        util.deleteSchemes(Collections.singletonList(s3));
        List<CentralScheme> left = util.getCentralSchemesByModelId(fx.modelId());
        assertEquals(2, left.size());
        assertTrue(left.stream().noneMatch(c -> c.getId() == s3));
    }

    @Test
    void findsApproversByPersonAndRelation() {
        ModelFixture.initContext();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        long reporter = kd.bos.db.DB.genGlobalLongId();
        user.set("id", reporter);
        // The reporter's user record gets one entry row whose superior is 9009L; the RELATE lookup
        // below is expected to return it.
        user.getDynamicObjectCollection("entryentity").addNew().set("superior", 9009L);
        SaveServiceHelper.save(new DynamicObject[]{user});
        ApproveBill bill = new ApproveBill(1L, "bill", "CA-001");
        bill.setCreator(reporter);
        // The PERSON dto with person 0L adds nothing, so only 7L is expected. The RELATE dto uses
        // relation "1" with reference field "creater", which goes through the bill's creator to
        // that superior.
        List<ApproverDto> dtos = Arrays.asList(approver(ApproverTypeEnum.PERSON, 7L, null, null),
                approver(ApproverTypeEnum.PERSON, 0L, null, null),
                approver(ApproverTypeEnum.RELATE, null, "1", "creater"));
        ApprovePlanUtil util = ApprovePlanUtil.getInstance();
        assertEquals(Collections.singleton(7L), util.getApprovers(ApproverTypeEnum.PERSON, dtos, bill));
        assertEquals(Collections.singleton(9009L), util.getApprovers(ApproverTypeEnum.RELATE, dtos, bill));
        // A RELATE dto with no reference field is expected to throw with exactly this message.
        KDBizException e = assertThrows(KDBizException.class, () -> util.getApprovers(ApproverTypeEnum.RELATE,
                Collections.singletonList(approver(ApproverTypeEnum.RELATE, null, "1", null)), bill));
        assertEquals("未获取到审批单中的参照人字段信息。", e.getMessage());
    }

    @Test
    void roleSuperiorWithoutSuperiorGivesNoApprover() {
        ModelFixture.initContext();
        long reporter = kd.bos.db.DB.genGlobalLongId();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", kd.bos.db.DB.genGlobalLongId());
        // Registers the reporter under a new org. The role's only row names that org with
        // alternatetype "superior", and the bill's single entry has this reporter.
        kd.bos.servicehelper.user.UserServiceHelper.putUser(reporter, "R1", "R1", org.getLong("id"));
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("wf_role");
        DynamicObject roleEntry = role.getDynamicObjectCollection("roleentry").addNew();
        roleEntry.set("org", org);
        roleEntry.set("alternatetype", "superior");
        SaveServiceHelper.save(new DynamicObject[]{role});
        ApproveBill bill = new ApproveBill(1L, "bill", "CA-002");
        ApproveBillEntry entry = new ApproveBillEntry();
        entry.setReporter(reporter);
        bill.setApproveBillEntries(Collections.singletonList(entry));
        ApproverDto dto = approver(ApproverTypeEnum.WORKFLOW_ROLE, null, null, null);
        dto.setWfrole(role.getLong("id"));
        // No superior is recorded for the reporter, so the role resolves to an empty set rather
        // than throwing.
        assertEquals(Collections.emptySet(), ApprovePlanUtil.getInstance()
                .getApprovers(ApproverTypeEnum.WORKFLOW_ROLE, Collections.singletonList(dto), bill));
    }

    @Test
    void readsPlansFromWorkflowVariables() {
        // Builds the flow N1, N2, END, with a process variable named after each audit node holding
        // a plan number.
        Process process = new Process();
        AuditTask first = node(new AuditTask(), "N1", process);
        AuditTask second = node(new AuditTask(), "N2", process);
        EndEvent end = node(new EndEvent(), "END", process);
        new SequenceFlow(first, second);
        new SequenceFlow(second, end);
        process.addVariable(new Variable("N1", "P01"));
        process.addVariable(new Variable("N2", "P02"));
        // Under business key bk1 the next nodes are N2 and END; bk2 has no next nodes registered.
        WorkflowServiceHelper.setNextUserTaskNodes("bk1", Arrays.asList(second, end));
        ApprovePlanUtil util = ApprovePlanUtil.getInstance();
        // For a given node number, its variable's value is expected back.
        assertEquals("P02", util.getPlanByWorkFlow("bk1", "N2"));
        // With a null node, the result is a comma-joined list. It is compared as a set because its
        // order is not asserted, and it is expected to hold both P01 and P02.
        assertEquals(new HashSet<>(Arrays.asList("P01", "P02")),
                new HashSet<>(Arrays.asList(util.getPlanByWorkFlow("bk1", null).split(","))));
        // An unknown node number and a business key with no next nodes each throw with their own
        // exact message.
        assertEquals("工作流节点N9未获取到流程变量。",
                assertThrows(KDBizException.class, () -> util.getPlanByWorkFlow("bk1", "N9")).getMessage());
        assertEquals("获取到下一个审批节点信息失败。",
                assertThrows(KDBizException.class, () -> util.getPlanByWorkFlow("bk2", null)).getMessage());
    }

    /**
     * Sets id and number to the same string, so a node can be matched by either, then adds it to
     * the process.
     */
    private static <T extends kd.bos.workflow.bpmn.model.FlowElement> T node(T node, String number, Process process) {
        node.setId(number);
        node.setNumber(number);
        process.addFlowElement(node);
        return node;
    }
}
