/*
 * Base tree node holding an id, a name, a parent link, an insertion-ordered set of children, an
 * open flag and a map of extra data. The parent and children links are kept separately: addChild
 * does not set the child's parent, and setParent does not add the node to its parent's children,
 * so callers must keep both sides in step.
 */
package kd.epm.eb.common.tree;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 树节点的公共实现：父节点、子节点（保持加入顺序）、展开状态、附加数据
 */
public abstract class AbstractTreeNode implements ITreeNode {

    private static final long serialVersionUID = -3361108740391730312L;

    private Long id;
    private String name;
    private ITreeNode parent;
    /**
     * The set keeps insertion order and ignores a child equal to one already present. The field is
     * final, so the same set is kept for the node's lifetime.
     */
    private final Set<AbstractTreeNode> children = new LinkedHashSet<>();
    private boolean isOpened = false;
    /**
     * setData can replace this map, with null too.
     */
    private Map<String, Object> data = new LinkedHashMap<>(4);

    protected AbstractTreeNode(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    protected AbstractTreeNode(Long id, String name, ITreeNode parent) {
        this(id, name);
        this.parent = parent;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ITreeNode getParent() {
        return parent;
    }

    public void setParent(ITreeNode parent) {
        this.parent = parent;
    }

    /** 子节点（元素为子类节点，子类可按自身类型覆盖返回类型） */
    @SuppressWarnings("rawtypes")
    public Set getChildren() {
        return children;
    }

    public void addChild(AbstractTreeNode child) {
        // A null child is ignored.
        if (child != null) {
            children.add(child);
        }
    }

    public void removeChild(AbstractTreeNode child) {
        children.remove(child);
    }

    public boolean isLeaf() {
        // A node counts as a leaf exactly when it has no children.
        return children.isEmpty();
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void SetIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
