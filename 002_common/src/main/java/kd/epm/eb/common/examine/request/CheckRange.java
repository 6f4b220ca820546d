/*
 * Carries one numbered slice of a check: a sequence number, a map from string keys to Long ids, a
 * map from keys to sets of member values, an optional row-level map of the same shape and a list
 * of report relations. It is Serializable and mutable through setters. The three-argument
 * constructor leaves relationList null, and no constructor sets rowCheckRange.
 */
package kd.epm.eb.common.examine.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckRange implements Serializable {

    private int seq;

    private Map<String, Long> viewMap;
    private Map<String,Set<String>> checkRange;
    private Map<String,Set<String>> rowCheckRange;
    private List<ReportRelation> relationList;

    public CheckRange(){

    }

    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
    }

    public CheckRange(int seq, Map<String, Long> viewMap, Map<String, Set<String>> checkRange,List<ReportRelation> relationList) {
        this.seq = seq;
        this.viewMap = viewMap;
        this.checkRange = checkRange;
        this.relationList = relationList;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Set<String>> getCheckRange() {
        return checkRange;
    }

    public void setCheckRange(Map<String, Set<String>> checkRange) {
        this.checkRange = checkRange;
    }

    public List<ReportRelation> getRelationList() {
        return relationList;
    }

    public Map<String, Set<String>> getRowCheckRange() {
        return rowCheckRange;
    }

    public void setRowCheckRange(Map<String, Set<String>> rowCheckRange) {
        this.rowCheckRange = rowCheckRange;
    }

    public void setRelationList(List<ReportRelation> relationList) {
        this.relationList = relationList;
    }

    /**
     * Prints seq, viewMap and checkRange only, leaving out rowCheckRange and relationList.
     */
    @Override
    public String toString() {
        return "{" +
                "seq=" + seq +
                ", viewMap=" + viewMap +
                ", checkRange=" + checkRange +
                '}';
    }
    /**打印日志重写*/
    public String toLogString(){
        // Logs the size of each value set rather than its contents; for example, seq 2 with key A
        // holding three members yields "seq:2,,A:3". checkRange must be set before this runs, or
        // forEach throws.
        StringBuilder sb = new StringBuilder();
        sb.append("seq:").append(seq).append(",");
        checkRange.forEach((k,v)->{
            sb.append(",").append(k).append(":").append(v.size());
        });
        return sb.toString();
    }

}
