/*
 * Holds the result of a template permission query for one scheme: an all-permission flag, sets of
 * entity and template IDs, and a map from each template to its permitted entities. The map is
 * created lazily by addTemplateEntityResult, so getTemplateEntityMap returns null until the first
 * call. Each call merges one include or exclude rule into one template's set, with entity ID 0
 * standing for every entity.
 */
package kd.epm.eb.common.templateperm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class TemplateUserQueryResult implements Serializable {

    //场景ID
    private Long schemeId;

    //是否具有全部权限
    private boolean hasAllPerm = false;

    //报表主体ID集合
    private Set<Long> entityIds;

    //模板ID集合
    private Set<Long> templates;

    //模板对应的报表主体集合 key为模板，value为报表主体集合 其中报表主体为零代表全部
    private Map<Long, Set<Long>> templateEntityMap;


    //获取场景
    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public void setHasAllPerm(boolean hasAllPerm) {
        this.hasAllPerm = hasAllPerm;
    }

    public Set<Long> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(Set<Long> entityIds) {
        this.entityIds = entityIds;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public Map<Long, Set<Long>> getTemplateEntityMap(){
        return templateEntityMap;
    }

    /**
     * Handles an exclude rule and an include rule differently. For an exclude rule, a set that is
     * still empty is left as it is. A set holding 0 is first replaced by the full list from
     * allEntitySupplier, and then the supplier's entities are removed. For an include rule, a set
     * already holding 0 is left alone. Entity 0 collapses the set to {0}. Any other entity adds
     * the supplier's entities, not the entity argument itself.
     */
    public void addTemplateEntityResult(Long template, Long entity, boolean isExclude,
                                        Supplier<Set<Long>> supplier, Supplier<Set<Long>> allEntitySupplier){
        if (templateEntityMap == null){
            templateEntityMap = new HashMap<>(16);
        }
        Set<Long> entities = templateEntityMap.computeIfAbsent(template, k -> new HashSet<>(16));
        if (isExclude){
            if (entities.size() > 0){
                //排除主体，首先判断是否已经有全部Id
                if (entities.contains(0L)){
                    entities.clear();
                    entities.addAll(allEntitySupplier.get());
                }
                entities.removeAll(supplier.get());
            }
        }else{
            //包含式权限，首先判断是否已经有全部Id
            if (entities.contains(0L)){
                return;
            }
            // Unboxes entity, so a null entity throws NullPointerException here.
            if (entity == 0L){
                entities.clear();
                entities.add(0L);
            }else {
                Set<Long> refEntities = supplier.get();
                entities.addAll(refEntities);
            }
        }

    }


}
