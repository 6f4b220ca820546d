/*
 * Builds a small administrative org hierarchy before each test: a root, C1 and C2 under it, and G1
 * and G2 under C2. The tests then check three things in AuthorOrgTreeNodeBuilder: the tree it
 * marks with rights and prunes, the rights map it reads from the permission service, and its
 * choice of topmost orgs from structure rows. Trees are rendered by shape into one compact string,
 * so a single assertion covers both the nesting and the right flags. org looks up the parent's id
 * and stored long number, so parents must be created before their children.
 */
package kd.epm.eb.common.tree.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J26: administrative org tree marked with the user's rights and pruned of leaves without rights. */
class AuthorOrgTreeNodeBuilderTest {

    /**
     * Maps each org number to its generated id. A rights map, a start org and the expected ids are
     * all looked up here.
     */
    private final Map<String, Long> ids = new HashMap<>();
    private String prefix;

    @BeforeEach
    void orgs() {
        ModelFixture.initContext();
        // The root number is unique per test, so the "prefix!%" filter in top only sees this
        // test's rows. shape prints the root simply as R.
        prefix = "R" + DB.genGlobalLongId();
        org(prefix, null, 1, false);
        org("C1", prefix, 2, true);
        org("C2", prefix, 2, false);
        org("G1", "C2", 3, true);
        org("G2", "C2", 3, true);
    }

    /** A bos_org and its row in the administrative view of bos_org_structure; long number prefix!…!number. */
    private void org(String number, String parent, int level, boolean leaf) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number + " org");
        org.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{org});
        ids.put(number, org.getLong("id"));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        row.set("org", org);
        // A root row has parent 0. Other rows need the parent already in ids, otherwise the map
        // lookup yields null.
        row.set("parent", parent == null ? 0L : ids.get(parent));
        // The long number extends the parent's stored long number, for example G1 becomes
        // prefix!C2!G1.
        row.set("longnumber", parent == null ? number : longNumber(parent) + "!" + number);
        row.set("level", level);
        row.set("isleaf", leaf);
        row.set("view", 1);
        row.set("isfreeze", "0");
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private String longNumber(String number) {
        return QueryServiceHelper.queryOne("bos_org_structure", "longnumber",
                new QFilter[]{new QFilter("org.id", "=", ids.get(number))}).getString("longnumber");
    }

    /**
     * Renders a node recursively. A '*' is added when the node has a right, and any children
     * follow comma-joined in parentheses. For example, an unmarked root whose only child is C1,
     * and C1 has a right, gives "R(C1*)".
     */
    private static String shape(AuthorOrgTreeNode node) {
        String kids = node.getChildren().stream().map(AuthorOrgTreeNodeBuilderTest::shape).collect(Collectors.joining(","));
        String name = node.getNumber().startsWith("R") ? "R" : node.getNumber();
        return name + (node.getHasRight() ? "*" : "") + (kids.isEmpty() ? "" : "(" + kids + ")");
    }

    /**
     * Each org id maps to itself. With no numbers the result is an empty map.
     */
    private Map<Long, Long> rights(String... numbers) {
        Map<Long, Long> map = new HashMap<>();
        for (String n : numbers) {
            map.put(ids.get(n), ids.get(n));
        }
        return map;
    }

    private AuthorOrgTreeNode tree(Map<Long, Long> rights) {
        // Starts from a placeholder node with id 0 and empty strings, and builds downward from the
        // root org's id.
        return AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNode(new AuthorOrgTreeNode(0L, "", ""), rights, ids.get(prefix));
    }

    @Test
    void unauthorisedLeavesArePruned() {
        // G1 is a leaf without a right, so it is dropped. C2 has no right but stays unmarked
        // because its child G2 has one, and the root stays the same way.
        assertEquals("R(C1*,C2(G2*))", shape(tree(rights("C1", "G2"))));
        // C1 is an unauthorised leaf, so it disappears entirely, while all of C2's branch is
        // marked.
        assertEquals("R(C2*(G1*,G2*))", shape(tree(rights("C2", "G1", "G2"))));
        assertEquals("R*(C1*,C2*(G1*,G2*))", shape(tree(rights(prefix, "C1", "C2", "G1", "G2"))));
        // A start org id with no structure row is rejected with a KDBizException carrying the
        // fixed message below.
        KDBizException e = assertThrows(KDBizException.class,
                () -> AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNode(new AuthorOrgTreeNode(0L, "", ""), rights(), -5L));
        assertEquals("用户登录组织已经不存在。", e.getMessage());
    }

    @Test
    void rightsComeFromThePermissionService() {
        // Registers an app whose id is app-eb-id and whose number is eb. The view below is set to
        // eb, and the grants are made against app-eb-id.
        AppMetadataCache.putAppInfo(new AppInfo("app-eb-id", "eb", "EB"));
        FormShowParameter show = new FormShowParameter();
        show.setAppId("eb");
        FormView view = new FormView(show, null);
        long user = Long.parseLong(ModelFixture.USER_ID);
        PermissionServiceHelper.grantOrgs(user, "app-eb-id", "eb_org", "view", Arrays.asList(ids.get("C1"), ids.get("G1")));
        PermissionServiceHelper.grantOrgs(user, "app-eb-id", "eb_org", "edit", Arrays.asList(ids.get("G2")));
        // The result is the union of the orgs granted for either item: C1 and G1 for view, and G2
        // for edit. Each is keyed and valued by its own id.
        Map<Long, Long> rights = AuthorOrgTreeNodeBuilder.getRightOrgMap(view, "eb_org", Arrays.asList("view", "edit"));
        assertEquals(rights("C1", "G1", "G2"), rights);
        // A permission item with no grants gives an empty map.
        assertTrue(AuthorOrgTreeNodeBuilder.getRightOrgMap(view, "eb_org", Arrays.asList("none")).isEmpty());
    }

    /**
     * Picks this test's rows, excluding the root, that have the given numbers, in the given order.
     * It passes them to getMinDynamicObject as a collection with an empty list, and returns the
     * ids of what it keeps.
     */
    private List<Long> top(String order, String... numbers) {
        List<DynamicObject> rows = QueryServiceHelper.query("bos_org_structure", "org.id as id,longnumber,level",
                new QFilter[]{new QFilter("longnumber", "like", prefix + "!%"),
                        new QFilter("org.number", "in", Arrays.asList(numbers))}, order);
        kd.bos.dataentity.entity.DynamicObjectCollection coll = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.get(0).getDynamicObjectType(), null, rows);
        return AuthorOrgTreeNodeBuilder.getMinDynamicObject(coll, new ArrayList<>()).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void topmostOrgsCoverAllRows() {
        // None of C1, G1 or G2 is an ancestor of another, so all three are kept.
        assertEquals(Arrays.asList(ids.get("C1"), ids.get("G1"), ids.get("G2")), top(null, "C1", "G1", "G2"));
        // G1 and G2 lie under C2, so only C2 remains, even though sorting by level descending puts
        // the children first.
        assertEquals(Arrays.asList(ids.get("C2")), top("level desc", "G1", "G2", "C2"));
    }

    @Test
    void aSiblingWithALongerNumberIsNotTakenForASubordinate() {
        // C1's long number is a string prefix of C10's, so G3 must not be counted as lying under
        // C1.
        org("C10", prefix, 2, false);
        org("G3", "C10", 3, true);
        assertEquals(Arrays.asList(ids.get("C1"), ids.get("G3")), top(null, "C1", "G3"));
    }
}
