/*
 * A tree node that exposes its id, parent id, leaf flag and already loaded children, which
 * LazyTreeUtils walks to find a node.
 */
package kd.epm.eb.common.lazytree;

import java.io.Serializable;
import java.util.List;

/**
 * 懒加载树的节点
 */
public interface ITreeNode extends Serializable {

    Long getId();

    long getParentId();

    boolean isLeaf();

    List<? extends ITreeNode> getChildren();
}
