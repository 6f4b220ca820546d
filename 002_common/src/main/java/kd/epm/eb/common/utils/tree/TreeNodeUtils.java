/*
 * Walks TreeNode hierarchies recursively to collect a node's own id and its descendants' ids, a
 * node's ancestor ids, or one key's values from each node's map data. Ancestors are found either
 * by resolving each parent id with getTreeNode on the given root, or through a plain
 * child-to-parent id map. Each public entry point creates its result collection and passes it to a
 * recursive helper that fills it.
 */
package kd.epm.eb.common.utils.tree;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.utils.StringUtils;

public class TreeNodeUtils {

    /*递归获取node及其子集的NodeId*/
    public static void getChildrenNodeIds(TreeNode node, Collection<String> nodeIds) {
        if (node == null || nodeIds == null) {
            return;
        }
        // The walk is preorder, so the given node's own id is added before any descendant's id.
        nodeIds.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getChildrenNodeIds(child, nodeIds);
            }
        }
    }

    public static Set<String> getParentIds(String nodeId, TreeNode treeNode) {
        if (nodeId == null || treeNode == null) {
            return Collections.emptySet();
        }
        Set<String> parentIds = Sets.newLinkedHashSet();
        // Ids are ordered from the nearest parent up to the top, and the linked set keeps that
        // order. If the nodeId lookup returns null, the set stays empty.
        getParentIds(treeNode.getTreeNode(nodeId), treeNode, parentIds);
        return parentIds;
    }

    /*递归获取父节点Id*/
    public static void getParentIds(String nodeId, TreeNode treeNode, Collection<String> parentIds) {
        if (nodeId == null || treeNode == null) {
            return;
        }
        getParentIds(treeNode.getTreeNode(nodeId), treeNode, parentIds);
    }

    /*递归获取父节点Id*/
    private static void getParentIds(TreeNode node, TreeNode treeNode, Collection<String> parentIds) {
        if (node == null || treeNode == null) {
            return;
        }
        // The parent is found by id in the whole tree, not through a direct link, and the climb
        // stops when that lookup returns null.
        TreeNode parent = treeNode.getTreeNode(node.getParentid());
        if (parent != null) {
            parentIds.add(parent.getId());
            getParentIds(parent, treeNode, parentIds);
        }
    }

    public static List<String> getParentIds(String nodeId, Map<String, String> allParentIds) {
        if (StringUtils.isEmpty(nodeId)) {
            return Collections.emptyList();
        }
        List<String> parentIds = new ArrayList<>();
        getParentIds(nodeId, parentIds, allParentIds);
        return parentIds;
    }

    public static void getParentIds(String nodeId, List<String> parentIds, Map<String, String> allParentIds) {
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        // For example, with the map {C=B, B=A}, starting at C adds B and then A, and stops there
        // because A has no entry.
        String parentId = allParentIds.get(nodeId);
        if (StringUtils.isNotEmpty(parentId)) {
            parentIds.add(parentId);
            getParentIds(parentId, parentIds, allParentIds);
        }
    }


    public static Set<Object> getNodeProperty(TreeNode root, String property) {
        if (root == null || StringUtils.isEmpty(property)) {
            return Collections.emptySet();
        }
        Set<Object> properties = Sets.newLinkedHashSet();
        getNodeProperty(root, property, properties);
        return properties;

    }

    private static void getNodeProperty(TreeNode root, String property, Set<Object> properties) {
        // A node whose data is not a Map adds nothing, but its children are still visited. Null
        // values are skipped, and repeated values are kept once.
        if (root.getData() instanceof Map) {
            Map dataMap = (Map) root.getData();
            Object propertyValue = dataMap.get(property);
            if (propertyValue != null) {
                properties.add(propertyValue);
            }
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                getNodeProperty(child, property, properties);
            }
        }
    }

}
