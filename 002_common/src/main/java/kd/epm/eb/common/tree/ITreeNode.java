/*
 * Serializable read view of a tree node: its id, name and parent.
 */
package kd.epm.eb.common.tree;

import java.io.Serializable;

/**
 * 树节点
 */
public interface ITreeNode extends Serializable {

    Long getId();

    String getName();

    ITreeNode getParent();
}
