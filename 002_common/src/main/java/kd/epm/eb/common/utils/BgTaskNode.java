/*
 * Nodes of a task dependency graph, each wrapping a task object and linking to upstream and
 * downstream nodes by id. calcLevel walks every node reachable through either kind of link and
 * gives each a level one higher than its highest upstream level. levelOf follows parent links
 * only, so addParent must be called for a dependency to raise a level; each add call links one
 * side only.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务依赖图的节点：上游（依赖）任务、下游任务和层次（无上游为第1层）
 */
public class BgTaskNode {

    private final DynamicObject task;
    private final Map<Long, BgTaskNode> parents = new LinkedHashMap<>(4);
    private final Map<Long, BgTaskNode> children = new LinkedHashMap<>(4);
    private int level = 0;

    public BgTaskNode(DynamicObject task) {
        this.task = task;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void addParent(Long id, BgTaskNode node) {
        // Null and self links are ignored, and a repeated id replaces the earlier node.
        if (node != null && node != this) {
            parents.put(id, node);
        }
    }

    public void addChild(Long id, BgTaskNode node) {
        if (node != null && node != this) {
            children.put(id, node);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * 计算整个连通图中各节点的层次：层次 = 上游节点的最大层次 + 1
     */
    public void calcLevel() {
        Map<BgTaskNode, Boolean> all = new LinkedHashMap<>();
        collect(this, all);
        // Levels are reset first so that the level > 0 check in levelOf does not reuse values from
        // an earlier run.
        for (BgTaskNode node : all.keySet()) {
            node.level = 0;
        }
        for (BgTaskNode node : all.keySet()) {
            node.levelOf(new java.util.HashSet<>());
        }
    }

    private static void collect(BgTaskNode node, Map<BgTaskNode, Boolean> all) {
        // put returns non-null for a node already visited, which ends the walk at cycles and
        // shared nodes.
        if (all.put(node, Boolean.TRUE) != null) {
            return;
        }
        for (BgTaskNode p : node.parents.values()) {
            collect(p, all);
        }
        for (BgTaskNode c : node.children.values()) {
            collect(c, all);
        }
    }

    private int levelOf(java.util.Set<BgTaskNode> path) {
        if (level > 0) {
            return level;
        }
        // path holds the nodes on the current recursion chain, so meeting one again means a cycle,
        // and that edge counts as level 1. Example: A with no parents gets 1, B depending on A
        // gets 2, and C depending on A and B gets 3.
        if (!path.add(this)) {
            // 循环依赖：按第1层处理
            return 1;
        }
        int max = 0;
        for (BgTaskNode p : parents.values()) {
            max = Math.max(max, p.levelOf(path));
        }
        path.remove(this);
        level = max + 1;
        return level;
    }
}
