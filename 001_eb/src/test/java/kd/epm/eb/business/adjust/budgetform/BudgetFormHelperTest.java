/*
 * Tests BudgetFormHelper against a fresh ModelFixture model. The first test saves a catalog tree
 * holding templates and checks the template tree that is built from it, both whole and limited to
 * picked templates. The second looks up services by code, then checks that a second save of
 * schema/task assignments replaces the first. Each test assigns its own fixture to f, which save
 * and dto read, so those helpers work only after ModelFixture.create. tearDown drops the model
 * cache context after every test.
 */
package kd.epm.eb.business.adjust.budgetform;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J4: BudgetFormHelper (template tree, schema/task service, saving assignments). */
class BudgetFormHelperTest {

    /**
     * Null until a test assigns it; save and dto dereference it, so calling them first throws a
     * NullPointerException.
     */
    private ModelFixture f;

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** A saved catalog (eb_templatecatalog_bg) or template (eb_templateentity_bg) of the model. */
    private long save(boolean catalog, String number, long parent, String extra) {
        // One path serves both entities: the flag picks the entity, the parent field (parent or
        // templatecatalog) and the field extra fills (longnumber or templatestatus).
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(catalog ? "eb_templatecatalog_bg" : "eb_templateentity_bg");
        o.set("model", f.modelId());
        o.set("number", number);
        o.set("name", number + " name");
        o.set(catalog ? "parent" : "templatecatalog", parent);
        o.set(catalog ? "longnumber" : "templatestatus", extra);
        // Level counts the dot-separated parts of extra: "root.C1.C2" gives 3, "B" gives 1, and ""
        // also gives 1 because splitting an empty string yields one empty element.
        o.set("level", extra.split("\\.").length);
        SaveServiceHelper.save(new DynamicObject[]{o});
        // The id is read back from o after the save; the tests use it as tree node ids and as the
        // picked set.
        return o.getLong("id");
    }

    /**
     * A TreeSet sorts the child texts, so the asserted strings don't depend on child order; equal
     * texts collapse into one.
     */
    private static Set<String> texts(TreeNode node) {
        Set<String> texts = new TreeSet<>();
        node.getChildren().forEach(n -> texts.add(n.getText()));
        return texts;
    }

    @Test
    void templateTreeHoldsCatalogsWithEnabledTemplates() {
        f = ModelFixture.create();
        // The tree is root > C1 > C2, with C3 directly under root. T1 (status B) sits in C1, and
        // T2 (empty status) and T3 (status A) sit in C2.
        long root = save(true, "root", 0L, "root");
        long c1 = save(true, "C1", root, "root.C1");
        long c2 = save(true, "C2", c1, "root.C1.C2");
        save(true, "C3", root, "root.C3");
        long t1 = save(false, "T1", c1, "B");
        long t2 = save(false, "T2", c2, "");
        long t3 = save(false, "T3", c2, "A");

        TreeNode all = BudgetFormHelper.buildTemplateRootNode(f.modelId());
        assertEquals("全部", all.getText());
        // Only T1 and T2 are counted; the assertions expect T3, with status A, to be left out.
        assertEquals("2", ((Map<?, ?>) all.getData()).get("leafCounts"));
        // C3 holds no templates, so it is expected to be absent and C1 is root's only child.
        assertEquals("[C1 C1 name]", texts(all).toString());
        assertEquals("[C2 C2 name, T1 T1 name]", texts(all.getChildren().get(0)).toString());
        assertEquals("[T2 T2 name]", texts(all.getTreeNode(String.valueOf(c2))).toString());

        // Only T2 and T3 are picked. T3 is still dropped, T1 is not found because it was not
        // picked, and nodes here show the name without the number.
        TreeNode picked = BudgetFormHelper.buildTemplateRootNode(f.modelId(), new HashSet<>(Arrays.asList(t2, t3)));
        assertEquals(String.valueOf(root), picked.getId());
        assertEquals("[T2 name]", texts(picked.getTreeNode(String.valueOf(c2))).toString());
        assertNull(picked.getTreeNode(String.valueOf(t1)));
    }

    @Test
    void serviceByCodeAndSavedAssignmentsReplaceOldOnes() {
        f = ModelFixture.create();
        // Only "schema" and "task" map to shared instances; any other code, such as "plan", gives
        // null.
        assertSame(SchemaBudgetFormService.getInstance(), BudgetFormHelper.getBudgetFormService("schema"));
        assertSame(TaskBudgetFormService.getInstance(), BudgetFormHelper.getBudgetFormService("task"));
        assertNull(BudgetFormHelper.getBudgetFormService("plan"));

        BudgetFormHelper.saveSchemaTask(f.modelId(), Arrays.asList(dto(1L, "A"), dto(2L, "B")));
        BudgetFormHelper.saveSchemaTask(f.modelId(), Arrays.asList(dto(3L, "C"), dto(4L, "D")));
        // Ordered by sourceid, the two rows are C (3) then D (4). The first call's A and B rows
        // are gone, so the second save replaced them instead of adding to them.
        DynamicObjectCollection rows = QueryServiceHelper.query("bgm_adjust_schematask", "sourcenumber, version",
                new QFilter("model", "=", f.modelId()).toArray(), "sourceid");
        assertEquals(2, rows.size());
        assertEquals("C", rows.get(0).getString("sourcenumber"));
        assertEquals(f.memberId("Version", "V01"), rows.get(1).getLong("version"));
    }

    /**
     * Each assignment carries the V01 version member, which the saved rows' version column is
     * checked against.
     */
    private AssignSchemaTaskDto dto(long id, String number) {
        AssignSchemaTaskDto dto = new AssignSchemaTaskDto();
        dto.setId(id);
        dto.setNumber(number);
        dto.setVersionId(f.memberId("Version", "V01"));
        return dto;
    }
}
