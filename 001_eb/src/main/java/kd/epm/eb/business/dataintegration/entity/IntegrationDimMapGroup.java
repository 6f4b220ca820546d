/*
 * Groups member mappings under a title, a level and a list of `GLMapCondition`s. The mappings are
 * held as a list, and `getMemberMapsMap` also offers them as a map keyed by each mapping's
 * `getDimtarget` value.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntegrationDimMapGroup {

    private String title;

    private int level;

    private List<GLMapCondition> condition;

    /**
     * 映射列表
     */
    private List<DataIntegrationDimMap> memberMaps;

    /**
     * 映射列表
     */
    private Map<String, DataIntegrationDimMap> memberMapsMap;

    public IntegrationDimMapGroup() {
    }

    /**
     * Keeps the given list references, so later changes to those lists through the caller are
     * visible here.
     */
    public IntegrationDimMapGroup(String title, int level, List<GLMapCondition> condition, List<DataIntegrationDimMap> memberMaps) {
        this.title = title;
        this.level = level;
        this.condition = condition;
        this.memberMaps = memberMaps;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<GLMapCondition> getCondition() {
        return condition;
    }

    public void setCondition(List<GLMapCondition> condition) {
        this.condition = condition;
    }

    public List<DataIntegrationDimMap> getMemberMaps() {
        return memberMaps;
    }

    public void setMemberMaps(List<DataIntegrationDimMap> memberMaps) {
        this.memberMaps = memberMaps;
    }

    /**
     * Creates the list with capacity 10 on the first add. Entries added after `getMemberMapsMap`
     * has built its map do not appear in that map.
     */
    public void addMemberMap(DataIntegrationDimMap memberMap) {
        if(memberMaps == null){
            memberMaps = new ArrayList<>(10);
        }
        memberMaps.add(memberMap);
    }

    /**
     * Built from memberMaps on the first call and cached from then on. Later `addMemberMap` or
     * `setMemberMaps` calls are not reflected in it. If memberMaps is null at that first call, the
     * cached map stays empty. When two mappings share a target, the later one in the list wins.
     */
    public Map<String, DataIntegrationDimMap> getMemberMapsMap(){
        if(memberMapsMap == null){
            memberMapsMap = new HashMap<>(16);
            if(memberMaps != null){
                memberMaps.forEach(map->memberMapsMap.put(map.getDimtarget(),map));
            }
        }
        return memberMapsMap;
    }

}
