/*
 * Checks that F7TreeUtils stores a TreeNode tree, a map or a string in a PageCache and returns an
 * equal copy. It also checks that CompressUtils' compact form of a TreeNode keeps its structure,
 * its parent links and its data map. Trees are compared through flat, which turns a tree into a
 * pre-order list of parent>id:text lines, so shape, ids and texts must all survive. tree() is
 * called anew for each comparison, so the expected side is never the same object as the
 * round-tripped one.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.PageCache;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.compress.CompressUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;

import org.junit.jupiter.api.Test;

/** J22: trees and objects kept zipped in the page cache; compact tree compression. */
class F7TreeUtilsTest {

    /**
     * Builds a five-node tree on each call: root 100 has children 101 and 104, and 101 has leaves
     * 102 and 103. Each node's parent id equals its parent's id, and the root's parent id is null.
     */
    private static TreeNode tree() {
        TreeNode root = new TreeNode(null, "100", "Account");
        TreeNode a01 = new TreeNode("100", "101", "A01 Sales");
        root.addChild(a01);
        a01.addChild(new TreeNode("101", "102", "A0101 Sales North"));
        a01.addChild(new TreeNode("101", "103", "A0102 Sales South"));
        root.addChild(new TreeNode("100", "104", "A02 Costs"));
        return root;
    }

    /**
     * Pre-order flattening, so two trees give equal lists only if ids, parent ids, texts and child
     * order all match. Null children count as a leaf, and the root's line reads
     * "null>100:Account".
     */
    private static List<String> flat(TreeNode node) {
        List<String> out = new ArrayList<>();
        out.add(node.getParentid() + ">" + node.getId() + ":" + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> out.addAll(flat(c)));
        }
        return out;
    }

    @Test
    void treesAndObjectsRoundTripThroughThePageCache() {
        PageCache cache = new PageCache("p");
        F7TreeUtils.cacheTreeNodeData(cache, "t", tree());
        assertEquals(flat(tree()), flat(F7TreeUtils.getCacheTreeNodeData(cache, "t")));
        // Caching null removes the entry rather than storing something, so both the raw cache and
        // the getter give null afterwards.
        F7TreeUtils.cacheTreeNodeData(cache, "t", null);
        assertNull(cache.get("t"));
        assertNull(F7TreeUtils.getCacheTreeNodeData(cache, "t"));

        HashMap<String, Long> ids = new HashMap<>();
        ids.put("A01", 101L);
        ids.put("A02", 104L);
        // A HashMap goes through cacheData and getCacheObjectData and comes back equal. A plain
        // string goes through getCacheData and comes back unchanged.
        F7TreeUtils.cacheData(cache, "ids", ids);
        assertEquals(ids, F7TreeUtils.getCacheObjectData(cache, "ids"));
        F7TreeUtils.cacheData(cache, "text", "[1,2,3]");
        assertEquals("[1,2,3]", F7TreeUtils.getCacheData(cache, "text"));
    }

    @Test
    void compactCompressionKeepsTheTree() {
        String zipped = CompressUtils.get().compress(tree(), new CompressParams());
        TreeNode back = CompressUtils.get().unCompress(zipped, TreeNode.class);
        assertEquals(flat(tree()), flat(back));

        List<String> children = new ArrayList<>();
        // getChildrenNodeIds lists the start node's own id first, so 101 comes before its children
        // 102 and 103.
        TreeNodeUtils.getChildrenNodeIds(back.getTreeNode("101", 20), children);
        assertEquals(Arrays.asList("101", "102", "103"), children);
        // Leaf 103 yields its parent 101 and the root 100, so parent ids survive compression.
        assertEquals(new java.util.HashSet<>(Arrays.asList("100", "101")), TreeNodeUtils.getParentIds("103", back));
    }

    @Test
    void compactCompressionKeepsTextsWithAnAmpersand() {
        TreeNode root = tree();
        // The longnumber value holds both '!' and '&' and is named in both property arrays given
        // to asDefault. The data map must come back equal after the compact round trip.
        root.setData(new HashMap<>(java.util.Collections.singletonMap("longnumber", "Account!R&D Costs")));
        String[] props = {"longnumber"};
        String zipped = CompressUtils.get().compress(root, CompressParams.asDefault(props, props));
        assertEquals(root.getData(), CompressUtils.get().unCompress(zipped, TreeNode.class).getData());
    }
}
