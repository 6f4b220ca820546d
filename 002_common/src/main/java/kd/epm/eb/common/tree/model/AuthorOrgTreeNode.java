/*
 * Serializable node of an authorized org tree, with id, name, number, long number, a right flag
 * and parent and child links. Leaf state combines a settable flag with the child list. The parent
 * and child links are set separately, so callers keep both sides in step.
 */
package kd.epm.eb.common.tree.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 授权组织树节点：是否有权限、是否叶子
 */
public class AuthorOrgTreeNode implements Serializable {

    private static final long serialVersionUID = -8116310327410853310L;

    private Long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * A new node starts as a leaf and without right.
     */
    private boolean isleaf = true;
    private boolean hasRight = false;
    private AuthorOrgTreeNode parent;
    private final List<AuthorOrgTreeNode> children = new ArrayList<>(4);

    public AuthorOrgTreeNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        // Both conditions must hold. For example, setIsleaf(true) with one child gives false, and
        // setIsleaf(false) with no children also gives false.
        return isleaf && children.isEmpty();
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean getHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public AuthorOrgTreeNode getParent() {
        return parent;
    }

    public void setParent(AuthorOrgTreeNode parent) {
        this.parent = parent;
    }

    public List<AuthorOrgTreeNode> getChildren() {
        // The live list is returned, so changes made through it affect isLeaf.
        return children;
    }

    public void addChild(AuthorOrgTreeNode child) {
        // A null child is ignored, and the same child can be added twice.
        if (child != null) {
            children.add(child);
        }
    }

    public void removeChild(AuthorOrgTreeNode child) {
        children.remove(child);
    }
}
