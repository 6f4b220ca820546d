/*
 * Finds the single root of a directed string graph and derives cached views of it: nodes grouped
 * by level from the root, the flattened node order, each node's position in that order, the node
 * count, the leaf set and the levels with leaves removed. Either init overload must be used, since
 * the constructor is private; both fill in the root and graph that every getter reads. Each
 * derived view is computed on first request and kept. Changes made later to the graph returned by
 * getGraph do not refresh views already built.
 */
package kd.epm.eb.common.utils.base.helper;

import com.google.common.collect.Maps;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.base.GraphUtils;

public class GraphHelper {
	/**
	 * 图
	 */
	private MutableGraph<String> graph;
	/**
	 * Cached flattening of the level lists, root first; the index map and size both come from it.
	 */
	private List<String> nodeIdStringList;
	private String rootString;
	/**
	 * Node id to position in nodeIdStringList, built on the first getIndexInteger call.
	 */
	private Map<String, Integer> nodeIdIndexMap;
	private Integer nodeIdStringListSizeInteger;
	/**
	 * Cached level lists: element 0 holds only the root, element n holds the successors of level
	 * n-1.
	 */
	private List<List<String>> nodeIdStringListList;
	/**
	 * 非叶子层
	 */
	private List<List<String>> notLeafNodeIdStringListList;
	/**
	 * Leaves below the root, cached from GraphUtils on first request.
	 */
	private Set<String> leafNodeIdStringSet;

	/**
	 * Instances come only from init, so rootString and graph are always set before any getter
	 * runs.
	 */
	private GraphHelper() {

	}

	/**
	 * 通过图结构数据初始化，并查找唯一的根节点
	 *
	 * @param graph
	 * @return
	 */
	public static GraphHelper init(MutableGraph<String> graph) {
		//获取图中所有的节点
		Set<String> nodeIdStringSet = new HashSet<>(graph.nodes());
		//遍历边
		for (EndpointPair<String> edgeEndpointPair : graph.edges()) {
			// A node that is the target of any edge has a parent, so removing every target leaves
			// only parentless nodes. For edges A->B, A->C and B->D the set shrinks from {A,B,C,D}
			// to {A}, making A the root.
			String targetString = edgeEndpointPair.target();
			//删除边的指向节点,剩下的节点就是根节点
			nodeIdStringSet.remove(targetString);
		}

		//根节点必须存在且唯一
		if (nodeIdStringSet.size() != 1) {
			// Reached with zero candidates, as for an empty graph or one where every node is a
			// target (a pure cycle), or with two or more parentless nodes such as A and E.
			throw new KDBizException("The root node must exist and be unique.");
		}

		GraphHelper graphHelper = new GraphHelper();
		graphHelper.rootString = nodeIdStringSet.iterator().next();
		graphHelper.graph = graph;
		return graphHelper;
	}

	/**
	 * 通过边数据生成图，并初始化
	 *
	 * @param edgePojoCollection
	 * @return
	 */
	public static GraphHelper init(Collection<EdgePojo> edgePojoCollection) {
		// The edges are first turned into a graph, then the same root check as above applies.
		return init(GraphUtils.getGraph(edgePojoCollection));
	}

	public MutableGraph<String> getGraph() {
		return this.graph;
	}

	public String getRootString() {
		return this.rootString;
	}

	/**
	 * 根节点到"尾"节点的所有节点,其中一层的数据为一个list
	 * 层叠结构
	 *
	 * @return
	 */
	public List<List<String>> getNodeIdListList() {
		// For edges A->B, A->C and B->D this builds [[A],[B,C],[D]]. The order inside a level
		// follows the order of the graph's successor sets.
		if (this.nodeIdStringListList == null) {
			this.nodeIdStringListList = new LinkedList<>();
			List<String> successorNodeIdStringList = new LinkedList<>();
			successorNodeIdStringList.add(this.rootString);
			List<String> _successorNodeIdStringList = new LinkedList<>();
			// The current level is copied into the result before its successors are collected, so
			// the last level, whose nodes have no successors, is still included.
			do {
				this.nodeIdStringListList.add(new ArrayList<>(successorNodeIdStringList));
				for (String successorNodeIdString : successorNodeIdStringList) {
					Set<String> successors = graph.successors(successorNodeIdString);
					_successorNodeIdStringList.addAll(successors);
				}

				// No successors means the deepest level has been recorded and the walk ends.
				if (_successorNodeIdStringList.isEmpty()) {
					break;
				}
				// The next level replaces the current one, and the scratch list is cleared so it
				// starts empty for the next pass.
				successorNodeIdStringList.clear();
				successorNodeIdStringList.addAll(_successorNodeIdStringList);
				_successorNodeIdStringList.clear();
			} while (true);
		}
		return this.nodeIdStringListList;
	}

	public List<String> getNodeIdStringList() {
		if (this.nodeIdStringList == null) {
			// Level order is kept, so with the example above this gives [A,B,C,D].
			this.nodeIdStringList = getNodeIdListList().stream().flatMap(Collection::stream)
					.collect(Collectors.toList());
		}
		return this.nodeIdStringList;
	}

	public Integer getIndexInteger(String nodeIdString) {
		if (this.nodeIdIndexMap == null) {
			// Sized from the node count, then filled so each id maps to its position; in the
			// example D maps to 3. An id not in the list gives null.
			this.nodeIdIndexMap = Maps.newHashMapWithExpectedSize(getSizeInt());
			List<String> nodeIdStringList = getNodeIdStringList();
			int nodeIdStringSizeInt = getSizeInt();
			for (int i = 0; i < nodeIdStringSizeInt; i++) {
				this.nodeIdIndexMap.put(nodeIdStringList.get(i), i);
			}
		}
		return this.nodeIdIndexMap.get(nodeIdString);
	}

	public int getSizeInt() {
		// Counted once from the flattened list and reused afterwards.
		if (this.nodeIdStringListSizeInteger == null) {
			this.nodeIdStringListSizeInteger = getNodeIdStringList().size();
		}
		return nodeIdStringListSizeInteger;
	}

	public Set<String> getLeafNodeIdStringSet(String nodeIdString) {
		return GraphUtils.getLeafNodeIdStringSet(this.graph, nodeIdString);
	}

	public Set<String> getLeafNodeIdStringSet() {
		if (this.leafNodeIdStringSet == null) {
			// Computed from the root, so this covers every leaf reachable in the graph.
			this.leafNodeIdStringSet = GraphUtils.getLeafNodeIdStringSet(this.graph, this.rootString);
		}
		return leafNodeIdStringSet;
	}

	/**
	 * 非叶子层
	 *
	 * @return
	 */
	public List<List<String>> getNotLeafNodeIdListList() {
		if (this.notLeafNodeIdStringListList == null) {

			Set<String> leafNodeIdStringSet = getLeafNodeIdStringSet();
			// Each level drops the nodes found in the leaf set, and levels left empty are then
			// removed. If the leaves are C and D, [[A],[B,C],[D]] becomes [[A],[B]].
			this.notLeafNodeIdStringListList = getNodeIdListList().stream()
					.map(item -> item.stream().filter(listItem -> {
						return !leafNodeIdStringSet.contains(listItem);
					}).collect(Collectors.toList()))
					.filter(item -> {
						return !item.isEmpty();
					})
					.collect(Collectors.toList());
		}
		return this.notLeafNodeIdStringListList;
	}

}
