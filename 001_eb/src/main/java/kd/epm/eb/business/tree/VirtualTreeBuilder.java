/*
 * Builds a tree for members that come from an external source. It reuses the parent's query and
 * conversion but first sorts the rows: roots come first, then rows by level, then by dseq. It also
 * holds the selected virtual members as id, number and name arrays, which are copied when set and
 * exposed read-only.
 */
package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * 虚拟成员树：成员来自外部系统（不在本体系成员表中）。数据按根节点优先、层级、序号排序后构建树；
 * 已选虚拟成员（id, number, name）保存在构建器中，供回填。
 */
public class VirtualTreeBuilder extends DynamicTreeBuilder {

    private List<String[]> virtualMembers = new ArrayList<>(8);

    protected VirtualTreeBuilder(MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    public void setVirtualMembers(List<String[]> virtualMembers) {
        // A null list becomes empty; the copy hides later changes to the caller's list, but the
        // arrays inside are shared.
        this.virtualMembers = virtualMembers == null ? new ArrayList<>(0) : new ArrayList<>(virtualMembers);
    }

    public List<String[]> getVirtualMembers() {
        return Collections.unmodifiableList(virtualMembers);
    }

    /**
     * 查询、根节点优先排序、过滤（默认补充的根节点此时在首位）、转换
     */
    @Override
    public List<TreeNode> buildTree(IPageCache pageCache) {
        // Unlike the parent version, sorting runs before filterData and no row count is logged.
        List<Map<String, Object>> treeData = sortRootFirst(queryInitData());
        filterData(treeData);
        java.util.Set<String> parentData = new java.util.HashSet<>(treeData.size());
        for (Map<String, Object> row : treeData) {
            Object parent = row.get(PARENT_KEY);
            if (parent != null) {
                parentData.add(parent.toString());
            }
        }
        return transTreeNodes(treeData, parentData, pageCache);
    }

    protected List<Map<String, Object>> sortRootFirst(List<Map<String, Object>> treeData) {
        List<Map<String, Object>> sorted = new ArrayList<>(treeData);
        // Example: root rows sort first; among the rest, level 1 comes before level 2, and at
        // equal level dseq 3 comes before dseq 5.
        sorted.sort((a, b) -> {
            int ra = isRoot(a) ? 0 : 1;
            int rb = isRoot(b) ? 0 : 1;
            if (ra != rb) {
                return ra - rb;
            }
            int c = Integer.compare(toInt(a.get("level")), toInt(b.get("level")));
            return c != 0 ? c : Integer.compare(toInt(a.get("dseq")), toInt(b.get("dseq")));
        });
        return sorted;
    }

    private static boolean isRoot(Map<String, Object> row) {
        Object parent = row.get(PARENT_KEY);
        // A row that has the key use counts as a root, and so does any row whose parent is null,
        // empty or "0".
        return row.containsKey("use") || parent == null || parent.toString().isEmpty() || "0".equals(parent.toString());
    }

    private static int toInt(Object v) {
        if (v == null) {
            // A missing or non-numeric value maps to Integer.MAX_VALUE, so that row sorts last
            // within its group.
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
