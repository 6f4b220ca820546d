/*
 * Extends the platform tree node with a member number and a leaf flag, and adds appendChild, which
 * DynamicTreeBuilder uses to link children in row order.
 */
package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 成员树节点：在平台树节点上补充成员编码、是否叶子，子节点按加入顺序保存
 */
public class EbTreeNode extends TreeNode {

    private static final long serialVersionUID = 1L;

    private String number;

    private boolean leaf;

    public EbTreeNode() {
        super();
    }

    /**
     * Sets the parent id, then the id, then the text; none of them is checked for null.
     */
    public EbTreeNode(String parentId, String id, String text) {
        super();
        setParentid(parentId);
        setId(id);
        setText(text);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * 加入子节点（子节点集合为空时新建）
     */
    public void appendChild(TreeNode child) {
        // Creates the child list on first use; nothing checks for duplicates, so the same child
        // can be added twice.
        List<TreeNode> children = getChildren();
        if (children == null) {
            children = new ArrayList<>(8);
            setChildren(children);
        }
        children.add(child);
    }
}
