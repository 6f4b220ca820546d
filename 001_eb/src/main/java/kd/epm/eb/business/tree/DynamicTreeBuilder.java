/*
 * Builds a member tree for a member picker in three steps. buildTree queries rows described by the
 * picker parameter, lets filterData prune them, and collects the parent ids still referenced.
 * transTreeNodes then turns the rows into EbTreeNode objects linked by parent id and returns the
 * roots. Subclasses can replace any of the three steps, and rows pass between them as mutable
 * field-to-value maps.
 */
package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

/**
 * 成员 F7 的成员树构建：查询成员（实体、字段、过滤、排序来自 F7 参数），转为树节点（父子按 parent.id）。
 * 子类可覆盖查询（queryInitData）、过滤（filterData）与转换（transTreeNodes）。
 */
public class DynamicTreeBuilder {

    protected static final Log log = LogFactory.getLog(DynamicTreeBuilder.class);

    /**
     * Row key read both to collect parent ids and to link each node to its parent.
     */
    public static final String PARENT_KEY = "parent.id";

    private final MemberF7Parameter f7Parameter;

    private LogStats stats;

    protected DynamicTreeBuilder(MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        // Created lazily, so a builder used without setStats still logs into its own instance.
        if (stats == null) {
            stats = new LogStats("member-tree-log:");
        }
        return stats;
    }

    /**
     * 构建成员树，返回根节点
     */
    public List<TreeNode> buildTree(IPageCache pageCache) {
        List<Map<String, Object>> treeData = queryInitData();
        filterData(treeData);
        Set<String> parentData = new HashSet<>(treeData.size());
        for (Map<String, Object> row : treeData) {
            Object parent = row.get(PARENT_KEY);
            if (parent != null) {
                parentData.add(parent.toString());
            }
        }
        // Parent ids were collected after filtering, so only parents still referenced by a kept
        // row are recorded.
        getStats().addInfo("member-tree rows = " + treeData.size());
        return transTreeNodes(treeData, parentData, pageCache);
    }

    /**
     * 查询成员数据，每行为 字段 -> 值（含 id、number、name、parent.id）
     */
    protected List<Map<String, Object>> queryInitData() {
        MemberF7Parameter param = getF7Parameter();
        List<QFilter> filters = param.filters(true).toList();
        DynamicObjectCollection rows = QueryServiceHelper.query(param.entityNumber(), param.fields(), filters.toArray(new QFilter[0]), param.orderBy());
        String[] fields = param.fields().split(",");
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>(fields.length * 2);
            for (String f : fields) {
                String key = f.trim();
                // A field may carry an alias: for "parent.id as pid" the match is at index 9 and
                // the key becomes "pid", which is the name the value is read and stored under; an
                // alias at index 0 is not recognised.
                int as = key.toLowerCase().indexOf(" as ");
                if (as > 0) {
                    key = key.substring(as + 4).trim();
                }
                map.put(key, row.get(key));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 过滤查询结果，默认不过滤
     */
    protected void filterData(List<Map<String, Object>> memberTreeData) {
    }

    /**
     * 数据转为树节点，返回根节点（父节点不在数据中的节点）
     *
     * @param parentData 作为父节点出现过的 id
     */
    protected List<TreeNode> transTreeNodes(List<Map<String, Object>> treeData, Set<String> parentData, IPageCache pageCache) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>(treeData.size() * 2);
        boolean isView = getF7Parameter().isView();
        for (Map<String, Object> row : treeData) {
            EbTreeNode node = new EbTreeNode();
            // In view mode a row's memberid, when present, becomes the node id; otherwise id is
            // used, and String.valueOf turns a missing id into the text "null".
            Object id = isView && row.get("memberid") != null ? row.get("memberid") : row.get("id");
            node.setId(String.valueOf(id));
            Object parent = row.get(PARENT_KEY);
            node.setParentid(parent == null ? "" : parent.toString());
            Object number = row.get("number");
            Object name = row.get("name");
            node.setNumber(number == null ? null : number.toString());
            // The label falls back to the number, and to the text "null" when both name and number
            // are missing.
            node.setText(name == null ? String.valueOf(number) : name.toString());
            Object leaf = row.get("isleaf");
            // Only "1", or "true" in any case, marks a leaf; any other value and null do not.
            node.setLeaf(leaf != null && ("1".equals(leaf.toString()) || "true".equalsIgnoreCase(leaf.toString())));
            // The node keeps its own copy of the row map, so later edits to the row list do not
            // reach the tree.
            node.setData(new HashMap<>(row));
            // A repeated id replaces the earlier node but keeps the first position in the map.
            nodes.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>(4);
        // Linking runs only after all nodes exist, so a child may come before its parent. A node
        // whose parent id is unknown, empty or equal to its own id becomes a root.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                ((EbTreeNode) parent).appendChild(node);
            }
        }
        if (pageCache != null) {
            pageCache.put("member-tree-parents", String.join(",", parentData));
        }
        return roots;
    }

    /**
     * 树节点数据里的字段值
     */
    @SuppressWarnings("unchecked")
    protected Object getTreeNodeProperty(TreeNode node, String key) {
        if (node == null || node.getData() == null) {
            return null;
        }
        Object data = node.getData();
        if (data instanceof Map) {
            return ((Map<String, Object>) data).get(key);
        }
        return null;
    }
}
