/*
 * Exercises ReportCustomTreeBuilder against a fresh model id in each test. The tests cover
 * creating a user's report catalog with its fixed nodes, reusing it on later calls, hanging
 * reports and shares under catalog nodes, and asking whether a catalog holds reports. Trees are
 * rendered as nested number:category strings. Reports are saved through the ORM and also inserted
 * as raw rows into t_eb_reportquery. sqlType reads ftype back from there, so the test can see what
 * addRptNodes stores.
 */
package kd.epm.eb.common.tree.templatecatalog;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J24: the user's report catalog (private, shared, shared with me) with its reports. */
class ReportCustomTreeBuilderTest {

    private static final long USER = Long.parseLong(ModelFixture.USER_ID);
    /**
     * A second user with no rows of its own, used to show which catalog nodes are per user and
     * which are shared.
     */
    private static final long OTHER = 2000002L;
    /**
     * A new id per test keeps catalogRows counting only this test's catalog rows.
     */
    private long model;

    @BeforeEach
    void model() {
        ModelFixture.initContext();
        model = DB.genGlobalLongId();
    }

    /**
     * A null child list is treated like an empty one, so a leaf prints only number:category.
     */
    private static String shape(CustomTreeNode node) {
        String kids = node.getChildren() == null ? "" : node.getChildren().stream()
                .map(ReportCustomTreeBuilderTest::shape).collect(Collectors.joining(","));
        return node.getNumber() + ":" + node.getCategory() + (kids.isEmpty() ? "" : "(" + kids + ")");
    }

    private static CustomTreeNode child(CustomTreeNode node, String number) {
        // Returns the first direct child with the given number, or null if there is none.
        return node.getChildren().stream().filter(c -> number.equals(c.getNumber())).findFirst().orElse(null);
    }

    private int catalogRows() {
        return QueryServiceHelper.query("eb_reportcatalog", "id", new QFilter[]{new QFilter("model", "=", model)}).size();
    }

    /**
     * Saves a report under the catalog, whose string id is parsed to a long, with a sourceid of
     * "src-" plus the number. It then inserts a row with the same fid, type and sequence into
     * t_eb_reportquery on the epm route, and returns the report id.
     */
    private long report(String number, CustomTreeNode catalog, int seq, String type) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eb_reportquery");
        r.set("model", model);
        r.set("number", number);
        r.set("name", number);
        r.set("reportcatalog", Long.parseLong(catalog.getId()));
        r.set("sequence", seq);
        r.set("type", type);
        r.set("sourceid", "src-" + number);
        r.set("templatetype", "1");
        SaveServiceHelper.save(new DynamicObject[]{r});
        DB.execute(BgBaseConstant.epm, "insert into t_eb_reportquery (fid, ftype, fsequence) values (?, ?, ?)",
                r.getLong("id"), type, seq);
        return r.getLong("id");
    }

    /**
     * Saves a share received by USER for this model, with the given status and template type.
     */
    private void share(String number, String status, String templateType) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("eb_reportshare");
        s.set("number", number);
        s.set("name", number + " name");
        s.set("receiver", USER);
        s.set("sharestatus", status);
        s.set("modelid", model);
        s.set("templatetype", templateType);
        SaveServiceHelper.save(new DynamicObject[]{s});
    }

    /**
     * Reads ftype for the report id, assuming a row exists. The try-with-resources block closes
     * the DataSet.
     */
    private static String sqlType(long id) {
        try (DataSet ds = DB.queryDataSet("t", BgBaseConstant.epm, "select ftype from t_eb_reportquery where fid = ?",
                new Object[]{id})) {
            return ds.next().getString("ftype");
        }
    }

    @Test
    void catalogIsCreatedOnceAndSharedNodeJoinsOtherUsers() {
        // With a null model there is no tree, and the result is null.
        assertNull(ReportCustomTreeBuilder.getCustomTreeNode(null, USER));
        CustomTreeNode first = ReportCustomTreeBuilder.getCustomTreeNode(model, USER);
        // The first call creates four rows: root, 02_sys, 01_sys and share. On this call 02_sys is
        // listed before 01_sys.
        assertEquals("root:root(02_sys:init-category,01_sys:init-category,share:share-category)", shape(first));
        assertEquals(4, catalogRows());

        CustomTreeNode again = ReportCustomTreeBuilder.getCustomTreeNode(model, USER);
        // A second call creates nothing, returns the same root, and lists 01_sys first.
        assertEquals("root:root(01_sys:init-category,02_sys:init-category,share:share-category)", shape(again));
        assertEquals(first.getId(), again.getId());
        assertEquals(4, catalogRows());

        // The other user gets a root of its own. The count grows by three (4 to 7), and 02_sys
        // keeps the same id for both users.
        CustomTreeNode other = ReportCustomTreeBuilder.getCustomTreeNode(model, OTHER);
        assertEquals("root:root(01_sys:init-category,02_sys:init-category,share:share-category)", shape(other));
        assertFalse(first.getId().equals(other.getId()));
        assertEquals(child(again, "02_sys").getId(), child(other, "02_sys").getId());
        assertEquals(7, catalogRows());
        // A long number under root.share counts as a share node. A private node does not, and
        // neither does null.
        assertTrue(ReportCustomTreeBuilder.isShareNode("root.share.x"));
        assertFalse(ReportCustomTreeBuilder.isShareNode("root.01_sys") || ReportCustomTreeBuilder.isShareNode(null));
    }

    @Test
    void reportsHangUnderTheirCatalogs() {
        CustomTreeNode tree = ReportCustomTreeBuilder.getCustomTreeNode(model, USER);
        CustomTreeNode pub = child(tree, "02_sys");
        // Adds folder pub1 under 02_sys directly through the ORM. The tree is then rebuilt so the
        // folder appears with the category "floder", spelled as the code has it.
        DynamicObject folder = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
        folder.set("model", model);
        folder.set("parent", Long.parseLong(pub.getId()));
        folder.set("number", "pub1");
        folder.set("name", "pub1");
        folder.set("longnumber", "root.02_sys.pub1");
        folder.set("sequence", 0);
        folder.set("creator", USER);
        SaveServiceHelper.save(new DynamicObject[]{folder});
        tree = ReportCustomTreeBuilder.getCustomTreeNode(model, USER);
        CustomTreeNode priv = child(tree, "01_sys");
        CustomTreeNode pub1 = child(child(tree, "02_sys"), "pub1");
        assertEquals("floder", pub1.getCategory());

        // R1 and R2 are both saved with sequence 0 in the private catalog. R3 has an empty type,
        // and R4 has a null type and sits under 02_sys itself.
        long r1 = report("R1", priv, 0, "0");
        long r2 = report("R2", priv, 0, "0");
        long r3 = report("R3", pub1, 0, "");
        long r4 = report("R4", child(tree, "02_sys"), 1, null);
        // Only S1 is expected in the share node. S2 differs in template type (M) and S3 in status
        // (B).
        share("S1", "A", "1");
        share("S2", "A", "M");
        share("S3", "B", "1");
        Set<String> sources = new HashSet<>();
        // Fills sources with the source id of every report found, including R4, whose node the
        // test does not inspect.
        ReportCustomTreeBuilder.addRptNodes(tree, USER, model, sources);
        assertEquals("01_sys:init-category(R1:report,R2:report)", shape(priv));
        // Both reports were stored with sequence 0, yet the nodes carry sequences 0 and 1.
        assertEquals(Arrays.asList(0, 1), priv.getChildren().stream().map(CustomTreeNode::getSeq).collect(Collectors.toList()));
        assertEquals("pub1:floder(R3:report-public)", shape(pub1));
        CustomTreeNode shared = child(tree, "share");
        assertEquals("share:share-category(S1:report-share)", shape(shared));
        // A shared node is named as the share's name followed by its number in parentheses.
        assertEquals("S1 name(S1)", shared.getChildren().get(0).getName());
        assertEquals(new HashSet<>(Arrays.asList("src-R1", "src-R2", "src-R3", "src-R4")), sources);
        // After addRptNodes, the null and empty types are stored as "1", and R1's "0" is
        // unchanged.
        assertEquals("1", sqlType(r4));
        assertEquals("1", sqlType(r3));
        assertEquals("0", sqlType(r1));

        // The result map holds a hasReport flag and a categoryId set, and that set includes the
        // private catalog's id.
        Map<String, Object> has = ReportCustomTreeBuilder.categoryHasReport(priv, model, USER);
        assertEquals(Boolean.TRUE, has.get("hasReport"));
        // The share node has no report rows of its own, so hasReport is false.
        assertEquals(Boolean.FALSE, ReportCustomTreeBuilder.categoryHasReport(child(tree, "share"), model, USER).get("hasReport"));
        List<Long> privIds = Arrays.asList(Long.parseLong(priv.getId()));
        assertTrue(((Set<?>) has.get("categoryId")).containsAll(privIds));
    }
}
