/*
 * Holds a relation dimension column together with two maps keyed by a Long relation id. The first
 * map goes to a list of source dimension numbers; the second goes to a map from a string key to
 * sets of Long target ids. Both maps start empty and mutable. The getters return the live maps, so
 * callers can fill them in place, while the setters replace them outright.
 */
package kd.epm.eb.common.applyTemplate.entity;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ApplyTemplateDimensionRelation {

    private BaseColumn relationDimColumn;

    private Map<Long,List<String>> relationIdMapsourceDimNumbersMap = Maps.newHashMap();

    private Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds = Maps.newHashMap();

    public BaseColumn getRelationDimColumn() {
        return relationDimColumn;
    }

    public void setRelationDimColumn(BaseColumn relationDimColumn) {
        this.relationDimColumn = relationDimColumn;
    }

    public Map<Long, Map<String, Set<Long>>> getRelationIdMapSourceIdjoinMapTargetIds() {
        return relationIdMapSourceIdjoinMapTargetIds;
    }

    public void setRelationIdMapSourceIdjoinMapTargetIds(Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds) {
        this.relationIdMapSourceIdjoinMapTargetIds = relationIdMapSourceIdjoinMapTargetIds;
    }

    public Map<Long, List<String>> getRelationIdMapsourceDimNumbersMap() {
        return relationIdMapsourceDimNumbersMap;
    }

    public void setRelationIdMapsourceDimNumbersMap(Map<Long, List<String>> relationIdMapsourceDimNumbersMap) {
        this.relationIdMapsourceDimNumbersMap = relationIdMapsourceDimNumbersMap;
    }
}
