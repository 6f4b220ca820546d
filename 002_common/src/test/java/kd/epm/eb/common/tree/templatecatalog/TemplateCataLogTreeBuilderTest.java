/*
 * Checks the older TemplateCataLogTreeBuilder for the template, dataset and report catalogs of a
 * fresh model id. Each tree's root row is created on the first request and reused on later ones,
 * and the tests count rows to prove it. Template entities are hung under their catalogs and can be
 * filtered by type. Report catalogs gain share and default nodes when they are missing. shape
 * prints each node's number with its children nested in parentheses.
 */
package kd.epm.eb.common.tree.templatecatalog;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J25: template, dataset and report catalog trees (older builder), with their root rows created when missing. */
class TemplateCataLogTreeBuilderTest {

    private static final long USER = Long.parseLong(ModelFixture.USER_ID);
    private long model;

    @BeforeEach
    void model() {
        ModelFixture.initContext();
        model = DB.genGlobalLongId();
    }

    /**
     * getChildren is cast to a Set of AbstractTreeNode, and each node is cast to
     * TemplateCataLogTree to read its number.
     */
    @SuppressWarnings("unchecked")
    private static String shape(AbstractTreeNode node) {
        String kids = ((java.util.Set<AbstractTreeNode>) node.getChildren()).stream()
                .map(TemplateCataLogTreeBuilderTest::shape).collect(Collectors.joining(","));
        return ((TemplateCataLogTree) node).getNumber() + (kids.isEmpty() ? "" : "(" + kids + ")");
    }

    /**
     * Counts the rows of the entity that belong to this test's model.
     */
    private int rows(String entity) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("model", "=", model)}).size();
    }

    /**
     * Sets the model, then the key/value pairs in turn. kv must alternate String keys with values,
     * because an odd length overruns the array.
     */
    private DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("model", model);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    void templateTreeWithTemplatesOfTheWantedType() {
        // On the first call only the root row exists, so the tree is a bare root.
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(model, "k");
        assertEquals("root", shape(root));
        DynamicObject sub = save("eb_templatecatalog", "parent", root.getId(), "number", "T1", "name", "T1",
                "sequence", 1, "longnumber", "root.T1");
        // TPL1 has type 1 and sits in T1. TPL2 has type 2 and sits directly in the root.
        save("eb_templateentity", "templatecatalog", sub.getLong("id"), "number", "TPL1", "name", "TPL1",
                "templatetype", "1", "sequence", 0);
        save("eb_templateentity", "templatecatalog", root.getId(), "number", "TPL2", "name", "TPL2",
                "templatetype", "2", "sequence", 0);
        TemplateCataLogTree again = TemplateCataLogTreeBuilder.getTemplateCataTree(model, "k");
        // The root is reused: there are only two catalog rows, the root and T1.
        assertEquals(root.getId(), again.getId());
        assertEquals(2, rows("eb_templatecatalog"));
        // A type list of ["1"] keeps only TPL1. With a null list, templates of every type are
        // added, so TPL2 appears too.
        assertEquals("root(T1(TPL1))", shape(TemplateCataLogTreeBuilder.addTemplateNodes(again, Collections.singletonList("1"))));
        assertEquals("root(T1(TPL1),TPL2)", shape(TemplateCataLogTreeBuilder.addTemplateNodes(
                TemplateCataLogTreeBuilder.getTemplateCataTree(model, "k"), null)));
        // A null tree gives null, whatever the type filter.
        assertNull(TemplateCataLogTreeBuilder.addTemplateNodes(null, null));
    }

    @Test
    void datasetTreeRootIsADatasetCatalog() {
        // Repeated calls return the same root. That root lives in eb_datasetcatalog and creates
        // nothing in eb_templatecatalog.
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getDimSetCataTree(model, "k");
        assertEquals(root.getId(), TemplateCataLogTreeBuilder.getDimSetCataTree(model, "k").getId());
        assertEquals(1, rows("eb_datasetcatalog"));
        assertEquals(0, rows("eb_templatecatalog"));
        long other = DB.genGlobalLongId();
        // ReportCustomTreeBuilder's version is checked for the same reuse on a separate model id.
        CustomTreeNode custom = ReportCustomTreeBuilder.getDimSetCataTree(other, "k");
        assertEquals(custom.getId(), ReportCustomTreeBuilder.getDimSetCataTree(other, "k").getId());
    }

    @Test
    void reportTreeGetsShareAndDefaultNodes() {
        TemplateCataLogTree tree = TemplateCataLogTreeBuilder.getReportCataTree(model, USER, "k");
        // A fresh report catalog gets a share node and a 01_sys node under the root, three rows in
        // all, and a repeat call reuses them.
        assertEquals("root(share,01_sys)", shape(tree));
        assertEquals(tree.getId(), TemplateCataLogTreeBuilder.getReportCataTree(model, USER, "k").getId());
        assertEquals(3, rows("eb_reportcatalog"));

        long other = DB.genGlobalLongId();
        // A model whose root row already exists but has no children.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
        root.set("model", other);
        root.set("parent", 0L);
        root.set("number", "root");
        root.set("name", "root");
        root.set("longnumber", "root");
        root.set("creator", USER);
        SaveServiceHelper.save(new DynamicObject[]{root});
        TemplateCataLogTree withShare = TemplateCataLogTreeBuilder.getReportCataTree(other, USER, "k");
        // In that case only the share node is added, not 01_sys.
        assertEquals("root(share)", shape(withShare));
        // The share row created here must carry the fixed name asserted below, and it must be the
        // only one.
        List<String> names = QueryServiceHelper.query("eb_reportcatalog", "name", new QFilter[]{
                new QFilter("model", "=", other), new QFilter("number", "=", "share")}).stream()
                .map(o -> o.getString("name")).collect(Collectors.toList());
        assertEquals(Collections.singletonList("分享给我的"), names);

        // Takes the second child in the set's iteration order, which shape showed to be 01_sys,
        // and adds a "mine" catalog under it.
        save("eb_reportcatalog", "parent", Long.parseLong(String.valueOf(((TemplateCataLogTree) tree.getChildren().toArray()[1]).getId())),
                "number", "mine", "name", "mine", "longnumber", "root.01_sys.mine", "creator", USER, "sequence", 0);
        // With the flag false, the movable catalog tree returned is 01_sys holding mine.
        assertEquals("01_sys(mine)", shape(TemplateCataLogTreeBuilder.getRptQueryMoveCatalog(model, USER, false)));
    }
}
