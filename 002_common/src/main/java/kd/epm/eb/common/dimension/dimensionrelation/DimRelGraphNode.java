/*
 * A graph node identified by dimension number, member id and member number, carrying the period
 * ranges recorded for its relations. Equality and the cached hash use only those three fields. The
 * period list can change without affecting identity, so addPeriod may be called on nodes already
 * in a graph.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class DimRelGraphNode {

    private String dimNum;
    private long memId;
    private String memNum;
    /**
     * Computed once in the constructor from the three fields joined; the setters don't recompute
     * it, so identity fields must not change while the node is held in a hash set or graph.
     */
    private final int hashCode;
    private List<Pair<Long, Long>> periodList;

    /**
     * memId is unboxed, so it must be non-null, as must dimNum and memNum for equals to work.
     */
    public DimRelGraphNode(String dimNum, Long memId, String memNum) {
        this.dimNum = dimNum;
        this.memId = memId;
        this.memNum = memNum;

        this.hashCode = (this.dimNum + this.memId + this.memNum).hashCode();
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getMemNum() {
        return memNum;
    }

    public void setMemNum(String memNum) {
        this.memNum = memNum;
    }

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public List<Pair<Long, Long>> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Pair<Long, Long>> periodList) {
        this.periodList = periodList;
    }

    /**
     * Adds a range only if no stored pair has the same start and end; values are compared with
     * compareTo, so equal values in distinct Long objects count as duplicates.
     */
    public void addPeriod(Long startPeriod, Long endPeriod){
        if (this.periodList== null){
            this.periodList = new ArrayList<>(10);
            this.periodList.add(Pair.of(startPeriod,endPeriod));
        }else{
            Optional<Pair<Long,Long>> periodOptional = this.periodList.stream().filter(p -> {
                return startPeriod.compareTo(p.getLeft())==0 && endPeriod.compareTo(p.getRight())==0;
            }).findAny();
            if (!periodOptional.isPresent()){
                this.periodList.add(Pair.of(startPeriod,endPeriod));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DimRelGraphNode)) {
            return false;
        }

        DimRelGraphNode model = (DimRelGraphNode) obj;
        return (this.dimNum.equals(model.getDimNum()) && this.memId == model.getMemId() && this.memNum.equals(model.getMemNum()));
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public String toString() {
        return dimNum + "-" + memId + "-" + memNum;
    }
}
