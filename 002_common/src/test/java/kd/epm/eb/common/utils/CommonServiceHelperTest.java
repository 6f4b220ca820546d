/*
 * Tests three groups of CommonServiceHelper behaviour. The tree search keeps a serialized TreeNode
 * in a PageCache under KEY and drives searchTreeNode and nextOrBeforeMatchNode against a TreeView.
 * It asserts the returned status code and the focused node. The search steps share that cache and
 * view, so each result depends on the match list and position the previous step left. The
 * Cartesian tests enumerate combinations by index and by callback. The last test reads rows of the
 * fixture's account tree and refreshes a parent's leaf flag.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J22 (search a tree kept in the page cache) and J34 (DynamicObject / DataSet / Cartesian helpers). */
class CommonServiceHelperTest {

    private static final String KEY = "tree";

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
    }

    /**
     * Root 0 has children 1 "Sales North" and 2 "Costs", with 11 "north office" under 1 and 21
     * "Sales support" under 2; "north" matches nodes 1 and 11, and "sales" matches nodes 1 and 21.
     */
    private static TreeNode tree() {
        TreeNode root = new TreeNode(null, "0", "Root");
        TreeNode a = new TreeNode("0", "1", "Sales North");
        TreeNode b = new TreeNode("0", "2", "Costs");
        root.addChild(a);
        root.addChild(b);
        a.addChild(new TreeNode("1", "11", "north office"));
        b.addChild(new TreeNode("2", "21", "Sales support"));
        return root;
    }

    @Test
    void searchWalksThroughMatches() {
        PageCache cache = new PageCache("page1");
        cache.put(KEY, SerializationUtils.toJsonString(tree()));
        TreeView view = new TreeView();

        // Before any search there is nothing to step through, and the call returns 1.
        assertEquals(1, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, false));
        // The search trims and ignores case: " NORTH " returns 3, focuses the first match, node 1,
        // and colours it blue.
        assertEquals(3, CommonServiceHelper.searchTreeNode(cache, view, KEY, " NORTH "));
        assertEquals("1", view.getFocusNodeId());
        assertEquals("blue", view.getNodes().get(0).getTreeNode("1", 20).getColor());
        // Next moves to the second match, 11; a further forward step finds no more matches and
        // returns 2.
        assertEquals(3, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, false));
        assertEquals("11", view.getFocusNodeId());
        assertEquals(2, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, false));
        // Stepping back from 11 returns 3 and refocuses 1; stepping back again from the first
        // match returns 2.
        assertEquals(3, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, true));
        assertEquals("1", view.getFocusNodeId());
        assertEquals(2, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, true));

        // A new search replaces the match list: "sales" matches 1 and 21, so the next step lands
        // on 21.
        assertEquals(3, CommonServiceHelper.searchTreeNode(cache, view, KEY, "sales"));
        assertEquals(3, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, false));
        assertEquals("21", view.getFocusNodeId());
        // A search with no match returns 2, after which stepping returns 1; a blank search also
        // returns 1.
        assertEquals(2, CommonServiceHelper.searchTreeNode(cache, view, KEY, "nothing"));
        assertEquals(1, CommonServiceHelper.nextOrBeforeMatchNode(cache, view, KEY, false));
        assertEquals(1, CommonServiceHelper.searchTreeNode(cache, view, KEY, "  "));
    }

    @Test
    void cartesianProducts() {
        // Sizes 2 and 3 give 6 combinations, with the first list varying fastest: for i = 3, 3 % 2
        // = 1 picks "b" and 3 / 2 = 1 picks "y", giving "by".
        List<List<String>> dims = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("x", "y", "z"));
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            all.add(String.join("", CommonServiceHelper.getDescartes(i, dims)));
        }
        assertEquals(Arrays.asList("ax", "bx", "ay", "by", "az", "bz"), all);
        // Any index at or past the product size of 6 gives null.
        assertNull(CommonServiceHelper.getDescartes(6, dims));
        assertNull(CommonServiceHelper.getDescartes(7, dims));

        List<String> built = new ArrayList<>();
        // buildDescartes passes combinations to the callback in the same order; returning true at
        // "ay" stops it after three.
        CommonServiceHelper.buildDescartes(dims, combo -> {
            built.add(String.join("", combo));
            return "ay".equals(built.get(built.size() - 1));
        });
        assertEquals(Arrays.asList("ax", "bx", "ay"), built);
    }

    @Test
    void memberRowsReadAndParentLeafRefreshed() {
        // In the fixture's account tree, A01 has the children A0101 and A0102.
        ModelFixture fx = ModelFixture.create();
        String tree = "epm_accountmembertree";
        long a0101 = fx.memberId("Account", "A0101");
        // The comma-separated filter fields pair with the trailing values in order: model equals
        // the model id and number equals A0101.
        assertEquals(a0101, (long) CommonServiceHelper.<Long>getValueFromDB(tree, "id", "model,number", fx.modelId(), "A0101"));
        // Two filter fields but only one value gives null.
        assertNull(CommonServiceHelper.getDynamicObject(tree, "id", "model,number", fx.modelId()));
        // This overload takes the field, its value and then the columns to select.
        assertEquals("A01 name", CommonServiceHelper.getDynamicObject(tree, "id", fx.memberId("Account", "A01"), "id,name,number")
                .getString("name"));
        // A01 has two children, and the maximum sequence among them is 2.
        assertEquals(2, CommonServiceHelper.getMaxDseqOfSameLevel(tree, fx.memberId("Account", "A01"),
                new QFBuilder("model", "=", fx.modelId())));

        DynamicObject child = BusinessDataServiceHelper.newDynamicObject(tree);
        child.set("model", fx.modelId());
        child.set("number", "A010101");
        child.set("parent", a0101);
        SaveServiceHelper.save(new DynamicObject[]{child});
        // After a child is saved under A0101, updateParentIsLeaf recomputes that parent's isleaf
        // flag, and the query confirms it is now false.
        CommonServiceHelper.updateParentIsLeaf(tree, a0101);
        assertFalse(QueryServiceHelper.queryOne(tree, "isleaf", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "=", a0101)}).getBoolean("isleaf"));
        // transDataSetByField collects the number field of the dataset, sorted by number, into a
        // list.
        assertEquals(Arrays.asList("A0101", "A0102"), CommonServiceHelper.transDataSetByField(QueryServiceHelper.queryDataSet(
                "t", tree, "number", new QFBuilder("model", "=", fx.modelId()).and("parent", "=", fx.memberId("Account", "A01"))
                        .toArray(), "number"), "number"));
    }
}
