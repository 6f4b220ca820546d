/*
 * Serializable node of the template catalog tree. Its id and parentId are strings, and its
 * children sit in a replaceable list. getTreeNode searches the subtree depth first, in child
 * order, down to a given depth, and returns the first node whose id matches.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表分类目录树节点：id、名称、编码、长编码、类别（根、目录、报表……）、序号、子节点
 */
public class CustomTreeNode implements Serializable {

    private static final long serialVersionUID = 5316660392231008117L;

    private String id;
    private String name;
    private String number;
    private String longnumber;
    private String category;
    private String parentId;
    private int seq;
    private Map<String, Object> data = new LinkedHashMap<>(4);
    /**
     * setChildren can replace this list with null, and isLeaf and getTreeNode treat null as no
     * children.
     */
    private List<CustomTreeNode> children = new ArrayList<>(4);

    public CustomTreeNode(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        // A null seq is stored as 0.
        this.seq = seq == null ? 0 : seq;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<CustomTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<CustomTreeNode> children) {
        this.children = children;
    }

    public void addChild(CustomTreeNode child) {
        if (child != null) {
            children.add(child);
        }
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /**
     * 在 depth 层以内查找节点（本节点为第0层），找不到返回 null
     */
    public CustomTreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        // The id is matched before depth is checked, so getTreeNode(id, 0) with this node's own id
        // returns this node.
        if (nodeId.equals(id)) {
            return this;
        }
        // A negative depth behaves like 0.
        if (depth <= 0 || children == null) {
            return null;
        }
        for (CustomTreeNode child : children) {
            // Each level passes on one less depth. For example, in root → c → g, getTreeNode("g",
            // 2) reaches g at depth 0 and finds it, while depth 1 stops at c.
            CustomTreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                // If ids repeat, the first match in child order wins.
                return found;
            }
        }
        return null;
    }
}
