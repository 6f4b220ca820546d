/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.TreeView: a tree control. It keeps the nodes
   added to it, the expanded nodes and the node last shown (focused). */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();

    private final Set<String> expandedIds = new LinkedHashSet<>();

    private String focusNodeId;

    public void addNode(TreeNode node) {
        if (node != null) {
            nodes.add(node);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        expandedIds.clear();
        focusNodeId = null;
    }

    public List<TreeNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** Scrolls to and focuses the node; its ancestors are expanded. */
    public void showNode(String nodeId) {
        this.focusNodeId = nodeId;
        for (TreeNode root : nodes) {
            List<String> path = new ArrayList<>();
            if (pathTo(root, nodeId, path)) {
                for (int i = 0; i < path.size() - 1; i++) {
                    expandedIds.add(path.get(i));
                }
                break;
            }
        }
    }

    private static boolean pathTo(TreeNode node, String id, List<String> path) {
        path.add(node.getId());
        if (id != null && id.equals(node.getId())) {
            return true;
        }
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                if (pathTo(c, id, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void expand(String nodeId) {
        expandedIds.add(nodeId);
    }

    public void collapse(String nodeId) {
        expandedIds.remove(nodeId);
    }

    public boolean isExpanded(String nodeId) {
        return expandedIds.contains(nodeId);
    }
}
