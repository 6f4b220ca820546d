/*
 * Builds a directed Guava graph of string node ids from edge records. It also collects the leaf
 * nodes reachable from a start node, using an iterative depth-first walk over that graph.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.epm.eb.common.pojo.EdgePojo;

/**
 * Guava 有向图工具
 */
public class GraphUtils {

    private GraphUtils() {
    }

    public static MutableGraph<String> getGraph(Collection<EdgePojo> edges) {
        // Self loops are refused, so an edge whose source equals its target makes Guava's putEdge
        // throw IllegalArgumentException.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (edges != null) {
            for (EdgePojo edge : edges) {
                // An edge record without a target only registers its source as an isolated node.
                if (edge.getTargetString() == null) {
                    graph.addNode(edge.getSourceString());
                } else {
                    graph.putEdge(edge.getSourceString(), edge.getTargetString());
                }
            }
        }
        return graph;
    }

    /** 从节点出发可到达的叶子节点（没有后继的节点） */
    public static Set<String> getLeafNodeIdStringSet(MutableGraph<String> graph, String nodeIdString) {
        Set<String> leafs = new LinkedHashSet<>();
        // A null graph, a null id or an id not in the graph yields an empty set rather than an
        // error.
        if (graph == null || nodeIdString == null || !graph.nodes().contains(nodeIdString)) {
            return leafs;
        }
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        stack.push(nodeIdString);
        while (!stack.isEmpty()) {
            String node = stack.pop();
            // The visited set stops the walk from expanding a node twice, whether it is reached by
            // several paths or through a cycle.
            if (!visited.add(node)) {
                continue;
            }
            Set<String> successors = graph.successors(node);
            // A node without successors is a leaf, including the start node itself. For A→B, A→C
            // and B→D, starting at A gives the leaves C and D.
            if (successors.isEmpty()) {
                leafs.add(node);
            } else {
                for (String next : successors) {
                    stack.push(next);
                }
            }
        }
        return leafs;
    }
}
