/*
 * Holds one dimension relation's undirected value graph of member nodes, together with its id,
 * version, enable flag and per-dimension version maps. Callers add edges to the mutable graph
 * first, as DimRelGraphHelper.addNode2Graph does through getMutableGraph. They then call build
 * once to freeze it. After that, getGraph returns the frozen graph and getMutableGraph returns
 * null, so all queries such as getPostNode need build to have run.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraphBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DimRelGraph {

    private Long        relateId;
    private Long        version;
    private Boolean     enable;
    /**
     * Starts as an immutable empty set, so callers must replace it through setDimSet rather than
     * add to it.
     */
    private Set<String>       dimSet;
    private Map<Long, Long>   dimVerMap;
    private Map<Long, String> dimPropVerMap;

    /**
     * Null until build runs.
     */
    private ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph;
    private MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> mutableGraph;

    /**
     * The graph is undirected, so an edge added from a to b is also seen from b, and successors
     * returns neighbours on both sides.
     */
    public DimRelGraph(long relateId) {
        this.relateId = relateId;
        this.dimSet = Collections.emptySet();
        this.mutableGraph = ValueGraphBuilder.undirected().build();
    }

    /**
     * Must run once, after every edge is added, because it copies edges and edge values into an
     * immutable graph and then clears the mutable one.
     */
    public void build(){
        this.graph = ImmutableValueGraph.copyOf(mutableGraph);
        this.mutableGraph = null;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Set<String> getDimSet() {
        return dimSet;
    }

    public void setDimSet(Set<String> dimSet) {
        this.dimSet = dimSet;
    }

    public Map<Long, Long> getDimVerMap() {
        return dimVerMap;
    }

    public void setDimVerMap(Map<Long, Long> dimVerMap) {
        this.dimVerMap = dimVerMap;
    }

    public Map<Long, String> getDimPropVerMap() {
        return dimPropVerMap;
    }

    public void setDimPropVerMap(Map<Long, String> dimPropVerMap) {
        this.dimPropVerMap = dimPropVerMap;
    }

    public ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> getGraph() {
        return graph;
    }

    public MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> getMutableGraph() {
        return mutableGraph;
    }
}
