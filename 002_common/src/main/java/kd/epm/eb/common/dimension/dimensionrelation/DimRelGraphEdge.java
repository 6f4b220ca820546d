/*
 * Value stored on a graph edge: for each dimension number, the nodes that preceded this edge in
 * the chains recorded for it.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Map;
import java.util.Set;

public class DimRelGraphEdge {

    //维度num -> 前驱节点集合
    private Map<String, Set<DimRelGraphNode>> preNodes;

    /**
     * Null until addNode2Graph first creates the map.
     */
    public Map<String, Set<DimRelGraphNode>> getPreNodes() {
        return preNodes;
    }

    public void setPreNodes(Map<String, Set<DimRelGraphNode>> preNodes) {
        this.preNodes = preNodes;
    }
}
