package kd.epm.eb.business.adjust.budgetform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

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

/** J4: BudgetFormHelper (template tree, schema/task service choice, saving assignments). */
class BudgetFormHelperTest {

    private ModelFixture f;

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private long save(String entity, Object... pairs) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("model", f.modelId());
        for (int i = 0; i < pairs.length; i += 2) {
            o.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    private long catalog(String number, long parent, String longNumber, int level) {
        return save("eb_templatecatalog_bg", "number", number, "name", number + " name", "parent", parent,
                "longnumber", longNumber, "level", level, "sequence", 1);
    }

    private long template(String number, long catalog, String status) {
        return save("eb_templateentity_bg", "number", number, "name", number + " name", "templatecatalog", catalog,
                "templatestatus", status);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        nodes.forEach(n -> texts.add(n.getText()));
        return texts;
    }

    @Test
    void buildTemplateRootNodeBuildsCatalogTreeOfEnabledTemplates() {
        f = ModelFixture.create();
        long root = catalog("root", 0L, "root", 1);
        long c1 = catalog("C1", root, "root.C1", 2);
        long c2 = catalog("C2", c1, "root.C1.C2", 3);
        catalog("C3", root, "root.C3", 2);
        long t1 = template("T1", c1, "B");
        long t2 = template("T2", c2, "");
        long t3 = template("T3", c2, "A");

        TreeNode all = BudgetFormHelper.buildTemplateRootNode(f.modelId());
        assertEquals("全部", all.getText());
        assertEquals("2", ((Map<?, ?>) all.getData()).get("leafCounts"));
        assertEquals(Arrays.asList("C1 C1 name"), texts(all.getChildren()));
        TreeNode n1 = all.getChildren().get(0);
        assertEquals(new TreeSet<>(Arrays.asList("C2 C2 name", "T1 T1 name")), new TreeSet<>(texts(n1.getChildren())));
        assertEquals(String.valueOf(c1), n1.getTreeNode(String.valueOf(c2)).getParentid());
        assertEquals(1, n1.getTreeNode(String.valueOf(c2)).getChildren().size());

        TreeNode picked = BudgetFormHelper.buildTemplateRootNode(f.modelId(), new HashSet<>(Arrays.asList(t2, t3)));
        assertEquals(String.valueOf(root), picked.getId());
        TreeNode p2 = picked.getTreeNode(String.valueOf(c2));
        assertEquals(Arrays.asList("T2 name"), texts(p2.getChildren()));
        assertNull(picked.getTreeNode(String.valueOf(t1)));
    }

    @Test
    void serviceByCodeAndSavedAssignments() {
        f = ModelFixture.create();
        assertSame(SchemaBudgetFormService.getInstance(), BudgetFormHelper.getBudgetFormService("schema"));
        assertSame(TaskBudgetFormService.getInstance(), BudgetFormHelper.getBudgetFormService("task"));
        assertNull(BudgetFormHelper.getBudgetFormService("plan"));

        long root = catalog("root", 0L, "root", 1);
        long t1 = template("T1", root, "B");
        long t2 = template("T2", root, "B");
        long scheme = save("eb_rptscheme", "number", "S1", "name", "Scheme 1");
        save("eb_schemeassign", "scheme", scheme);
        save("eb_templateorg", "scheme", scheme, "template", t1, "org", 11L);
        save("eb_templateorg", "scheme", scheme, "template", t2, "org", 12L);
        BudgetFormService service = BudgetFormHelper.getBudgetFormService("schema");
        assertEquals(new HashSet<>(Arrays.asList(t1, t2)), service.getAssignTemplateIds(f.modelId(), 0L));
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), service.getAssignOrgIds(f.modelId(), scheme, 0L, 0L, 0L));

        BudgetFormHelper.saveSchemaTask(f.modelId(), Arrays.asList(dto(1L, "A"), dto(2L, "B")));
        BudgetFormHelper.saveSchemaTask(f.modelId(), Arrays.asList(dto(3L, "C"), dto(4L, "D")));
        DynamicObjectCollection rows = QueryServiceHelper.query("bgm_adjust_schematask", "sourceid, sourcenumber, version",
                new QFilter("model", "=", f.modelId()).toArray(), "sourceid");
        assertEquals(2, rows.size());
        assertEquals("C", rows.get(0).getString("sourcenumber"));
        assertEquals(f.memberId("Version", "V01"), rows.get(1).getLong("version"));
    }

    private AssignSchemaTaskDto dto(long id, String number) {
        AssignSchemaTaskDto dto = new AssignSchemaTaskDto();
        dto.setId(id);
        dto.setNumber(number);
        dto.setType("schema");
        dto.setVersionId(f.memberId("Version", "V01"));
        return dto;
    }
}
