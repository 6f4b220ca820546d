/*
 * Builds and queries the dimension-relation graph. addNode2Graph records an edge between two
 * member nodes, period ranges on both nodes, and the preceding nodes on the edge. After
 * DimRelGraph.build, getPostNode finds members of a target dimension that are adjacent to all
 * given preceding nodes. It filters them by period and edge history in filterValidNode and, for a
 * positive business model id, by read permission in filterPerm. isValidRel checks an ordered chain
 * by calling getPostNode once per step.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.collect.Sets;
import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

import org.apache.commons.lang3.tuple.Pair;

public class DimRelGraphHelper {

    public static final Log log = LogFactory.getLog(DimRelGraphHelper.class);

    /**
     * Reuses the edge value if the pair is already linked, so repeated calls merge their preceding
     * nodes, grouped by each node's dimension number, instead of replacing them. Period ranges are
     * added to both nodes only when both ends are non-null, and addPeriod skips exact duplicates.
     */
    public static void addNode2Graph(DimRelGraph dimRelGraph, DimRelGraphNode fromNode,
                                     DimRelGraphNode toNode,Long startPeriod,Long endPeriod, DimRelGraphNode... preOrderNodes) {
        MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = dimRelGraph.getMutableGraph();
        Optional<DimRelGraphEdge> optional = graph.edgeValue(fromNode, toNode);
        DimRelGraphEdge dimRelGraphEdge = optional.orElseGet(DimRelGraphEdge::new);

        Map<String, Set<DimRelGraphNode>> preNodes = dimRelGraphEdge.getPreNodes();
        if (preNodes == null) {
            preNodes = new HashMap<>(16);
            dimRelGraphEdge.setPreNodes(preNodes);
        }

        if (startPeriod!=null && endPeriod!=null) {
            fromNode.addPeriod(startPeriod, endPeriod);
            toNode.addPeriod(startPeriod, endPeriod);
        }

        for (DimRelGraphNode preOrderNode : preOrderNodes) {
            Set<DimRelGraphNode> set = preNodes.computeIfAbsent(preOrderNode.getDimNum(), k -> new HashSet<>(16));
            set.add(preOrderNode);
        }

        // Putting the value back is what creates the edge on first use, when no edge value existed
        // yet.
        graph.putEdgeValue(fromNode, toNode, dimRelGraphEdge);
    }

    /**
     * For a chain A, B, C it checks that B is a valid node of B's dimension given A, then that C
     * is valid given A and B, and returns false at the first failure. Chains of fewer than two
     * nodes count as valid.
     */
    public static boolean isValidRel(IModelCacheHelper modelCache, long bizModelId, Long period,
                                     DimRelGraph dimRelGraph, DimRelGraphNode... preOrderNodes) {

        if (preOrderNodes.length < 2) {
            return true;
        }

        List<DimRelGraphNode> preNodes = new ArrayList<>(preOrderNodes.length);

        for (int i = 0; i < preOrderNodes.length - 1; i++) {
            preNodes.add(preOrderNodes[i]);
            DimRelGraphNode postOrderNode = preOrderNodes[i + 1];

            Set<DimRelGraphNode> postNode = getPostNode(modelCache, bizModelId, period, postOrderNode.getDimNum(),
                    dimRelGraph, preNodes.toArray(new DimRelGraphNode[0]));

            // Node equality compares dimension number, member id and member number, so this
            // matches by value, not identity.
            if (!postNode.contains(postOrderNode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取postDim下的有效节点
     * @param bizModelId 业务模型，若大于0，则进行权限过滤
     * @param period  期间值,若为0，则表示任意期间的
     */
    public static Set<DimRelGraphNode> getPostNode(IModelCacheHelper modelCache, long bizModelId, Long period, String dimNumber, DimRelGraph dimRelGraph, DimRelGraphNode... preOrderNodes) {
        // Reads the built graph, so DimRelGraph.build must have been called before.
        ImmutableValueGraph graph = dimRelGraph.getGraph();
        Set<DimRelGraphNode> postNodes = new HashSet<>(16);
        // With no preceding nodes, every node of the target dimension is a candidate.
        if(preOrderNodes == null || preOrderNodes.length == 0){//如果只传入order维度，则直接按照维度号获取所有的维度成员
            postNodes = (Set<DimRelGraphNode>)graph.nodes().stream().filter(node -> {
                DimRelGraphNode  n = (DimRelGraphNode) node;
                return n.getDimNum().equals(dimNumber);
            }).collect(Collectors.toSet());
        }else{
            // Preceding nodes missing from the graph are skipped. Each present one narrows the
            // candidates by intersection: if the successors in the target dimension are {x,y} for
            // the first node and {y,z} for the second, only y remains. If none is present, the set
            // stays empty.
            boolean firstPreNode = true;
            for (DimRelGraphNode preOrderNode : preOrderNodes) {
                if(graph.nodes().contains(preOrderNode)){
                    Set<DimRelGraphNode> successors = graph.successors(preOrderNode);
                    Set<DimRelGraphNode> dimRelGraphNodes = successors.stream().filter(dimRelNode -> dimNumber.equals(dimRelNode.getDimNum())).collect(Collectors.toSet());
                    if(firstPreNode){
                        firstPreNode = false;
                        postNodes = dimRelGraphNodes;
                    }else{
                        // Sets.intersection returns a live view over both sets rather than a copy.
                        postNodes = Sets.intersection(postNodes,dimRelGraphNodes);
                    }
                }
            }
        }

        // Period and edge-history filtering runs before the permission filter; period is unboxed
        // there, so it must not be null.
        Set<DimRelGraphNode> nodes = filterValidNode(modelCache, graph, postNodes, period, preOrderNodes);

        // A bizModelId of zero or below skips the permission check.
        if (bizModelId > 0) {

            return filterPerm(modelCache, bizModelId, dimNumber, nodes);
        }
        return nodes;
    }

    private static Set<DimRelGraphNode> filterPerm(IModelCacheHelper modelCache, long bizModelId, String dimNumber, Set<DimRelGraphNode> postNodes) {
        if (postNodes.isEmpty() || bizModelId == 0) {
            return postNodes;
        }


        Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
                modelCache.getModelobj().getId(), bizModelId, DimMembPermType.READ, true);

        // A null permission set leaves the nodes unfiltered; otherwise only nodes whose member
        // number is in the set are kept.
        if (permMemberNumbers == null) {
            return postNodes;
        }
        return postNodes.stream().filter(node -> permMemberNumbers.contains(node.getMemNum()))
                .collect(Collectors.toSet());

    }

    /**
     * Keeps a candidate only if it passes a period check and, when preceding nodes are given, an
     * edge-history check against the last of them.
     */
    private static Set<DimRelGraphNode> filterValidNode(IModelCacheHelper modelCache, ValueGraph<DimRelGraphNode, DimRelGraphEdge> graph,
                                                        Set<DimRelGraphNode> postNodes, Long period, DimRelGraphNode... preOrderNodes) {
        if (postNodes.isEmpty()) {
            return postNodes;
        }

        Set<DimRelGraphNode> resultNodes = new HashSet<>(postNodes.size());
        DimRelGraphNode preNode = preOrderNodes.length > 0 ? preOrderNodes[preOrderNodes.length - 1] : null;

        postNodes.forEach(postNode -> {
            // A period of zero accepts every node. A positive period needs at least one stored
            // range that isValidPeriod accepts, so a node with no ranges is dropped, as is any
            // node when the period is negative.
            boolean match = period == 0;
            List<Pair<Long, Long>> periodList = postNode.getPeriodList();
            if (periodList != null && period > 0) {
                for (Pair<Long, Long> pair : periodList) {
                    if (isValidPeriod(pair.getLeft(), pair.getRight(), modelCache, period)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                return;
            }

            // Reads the edge from the last preceding node to the candidate and requires every
            // earlier preceding node to be recorded on it under its own dimension. For a chain A,
            // B with candidate C, edge B–C must list A. A missing edge value or a null map lets
            // the node pass.
            if (preNode != null) {
                //前驱节点需要判断前前驱节点的是否满足父节点情况
                Optional<DimRelGraphEdge> optional = graph.edgeValue(preNode, postNode);
                if (optional.isPresent()) {
                    DimRelGraphEdge dimRelGraphEdge = optional.get();
                    for (int i = 0; i < preOrderNodes.length - 1; i++) {
                        DimRelGraphNode preOrderNode = preOrderNodes[i];
                        Map<String, Set<DimRelGraphNode>> preNodes = dimRelGraphEdge.getPreNodes();
                        if (preNodes != null) {
                            Set<DimRelGraphNode> set = preNodes.get(preOrderNode.getDimNum());
                            if (set == null || !set.contains(preOrderNode)) {
                                match = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (match) {
                resultNodes.add(postNode);
            }
        });
        return resultNodes;
    }

    /**
     * Tells whether a period member lies inside a range of start and end period member ids, where
     * zero marks an open side. A zero or null period, a fully open range, or a period missing from
     * the cache counts as valid. For a parent period, all its detail children are checked, and any
     * child outside the range makes the result false.
     */
    private static boolean isValidPeriod(long startPeriod, long endPeriod, IModelCacheHelper modelCache, Long periodId) {

        if (periodId == null || periodId == 0) {
            return true;
        }
        if (startPeriod == 0 && endPeriod == 0) {
            return true;
        }

        Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), periodId);
        if (member==null){
            return true;
        }
        List<Member> members = new ArrayList<>(10);
        if (member.isLeaf()) {
            members.add(member);
        } else {
            members = modelCache.getDetailChildren(member);
        }

        boolean isValid = true;
        try{
            // Children whose numbers end in "._inv" or ".cosmic_invisible" take no part in the
            // check.
            List<Member> finalMembers = members.stream().filter(e -> {
                return !e.getNumber().endsWith("._inv") && !e.getNumber().endsWith(".cosmic_invisible");
            }).collect(Collectors.toList());
            // Open sides default to year 0 month 1 and year 9999 month 12.
            int startYear = 0;
            int startMon = 1;
            int endYear = 9999;
            int endMon = 12;

            // Numbers are parsed as the part before the first dot without "FY" for the year and
            // the part after it without "M" for the month, so "FY2023.M05" gives 2023 and 5.
            if (startPeriod != 0) {
                Member startPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), startPeriod);
                String[] startPeriodMemberStr = startPeriodMember.getNumber().split("\\.");
                startYear = Integer.parseInt(startPeriodMemberStr[0].replace("FY", ""));
                startMon = Integer.parseInt(startPeriodMemberStr[1].replace("M", ""));
            }

            if (endPeriod != 0) {
                Member endPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), endPeriod);
                String[] endPeriodMemberStr = endPeriodMember.getNumber().split("\\.");
                endYear = Integer.parseInt(endPeriodMemberStr[0].replace("FY", ""));
                endMon = Integer.parseInt(endPeriodMemberStr[1].replace("M", ""));
            }


            for (Member member1 : finalMembers) {
                String [] memberStr = member1.getNumber().split("\\.");
                int year = Integer.parseInt(memberStr[0].replace("FY",""));
                int mon = Integer.parseInt(memberStr[1].replace("M",""));
                // Years outside the range fail at once. In a boundary year, the month is compared
                // with that boundary's month, so with start FY2023.M03 the member FY2023.M02
                // fails.
                if (year < startYear || year > endYear) {
                    isValid = false;
                    continue;
                }

                if (year == startYear && mon < startMon) {
                    isValid = false;
                }

                if (year == endYear && mon > endMon) {
                    isValid = false;
                }
            }
        }catch (Exception e){
            log.error(e.getMessage(),e);
        }


        return isValid;
    }
}
