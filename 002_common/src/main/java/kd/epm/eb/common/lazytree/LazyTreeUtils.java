/*
 * Static helpers over ITreeNode trees; the private constructor keeps the class from being
 * instantiated.
 */
package kd.epm.eb.common.lazytree;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 懒加载树工具
 */
public class LazyTreeUtils {

    private LazyTreeUtils() {
    }

    /** 在以 root 为根的树中按 id 查找节点（含根），找不到返回 null */
    public static ITreeNode getChildNodeByNodeId(Long nodeId, ITreeNode root) {
        if (nodeId == null || root == null) {
            return null;
        }
        // An explicit stack gives a depth-first search without recursion, so a deep tree cannot
        // overflow the call stack. Children are pushed in list order and are therefore popped
        // last-first.
        Deque<ITreeNode> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            ITreeNode node = stack.pop();
            // Calling equals on nodeId, which is known to be non-null here, lets a node whose
            // getId is null be passed over without an exception.
            if (nodeId.equals(node.getId())) {
                return node;
            }
            // A node with a null child list is treated like a leaf, and the search does not go
            // below it.
            if (node.getChildren() != null) {
                for (ITreeNode child : node.getChildren()) {
                    stack.push(child);
                }
            }
        }
        return null;
    }
}
