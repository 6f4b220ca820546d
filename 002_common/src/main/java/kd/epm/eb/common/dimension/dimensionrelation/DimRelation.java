/*
 * Serializable description of one dimension relation: its id, version, enable status, affect
 * range, dimension entries, business model ids, and a map from each dimension number to the other
 * dimension numbers in the relation. The DynamicObject constructor fills all of these from a
 * stored relation row and resolves dimension numbers through the model cache. The other
 * constructors leave both maps empty and bizModel null.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

public class DimRelation implements Serializable {

    private static final long serialVersionUID = 603712484300060983L;

    private                         Long                       relationId;
    private                         Long                       version;
    private                         Boolean                    status;
    private                         String                     affectRange;
    /**
     * Keyed by "dimension" plus the row's seq value; the linked map keeps row order for the
     * dependency pass below.
     */
    private                         Map<String, DimRelationEntry>    dimMap = new LinkedHashMap<>(16);
    //维度依赖关系图
    private                         Map<String, Set<String>> dimRelMap = new LinkedHashMap<>(16);
    private List<Long>              bizModel;

    public DimRelation() {
    }

    /**
     * Defaults for a new relation: version 0, enabled, affect range "1".
     */
    public DimRelation(Long relateId) {
        this.relationId = relateId;
        this.version = 0L;
        this.status = true;
        this.affectRange = "1";
    }

    public DimRelation(long modelId, DynamicObject relation) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        this.relationId = relation.getLong("id");
        this.version = relation.getLong("version");
        this.status = relation.getBoolean("enable");
        this.affectRange = relation.getString("affectrange");

        DynamicObjectCollection relationEntry = relation.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : relationEntry) {

        	Long dimensionId = dynamicObject.getLong("dimension_id");
            Long viewId = dynamicObject.getLong("dimview_id");
            Long propertyId = dynamicObject.getLong("dimproperty_id");
            int seq = dynamicObject.getInt("seq");
            Dimension dimension = modelCache.getDimension(dimensionId);
            // Rows whose dimension is not in the model cache are skipped, so dimMap may hold fewer
            // entries than there are rows.
            if (null == dimension) continue;
            String dimNumber = dimension.getNumber();
            DimRelationEntry entry = new DimRelationEntry(dimensionId, dimNumber, viewId, propertyId);
            // Rows sharing a seq value overwrite each other, and the last one read wins.
            this.dimMap.put("dimension" + seq, entry);
        }
        // Read only when the field is a collection; otherwise bizModel stays null. Each row
        // contributes its fbasedataid_id value.
        Object bizModels = relation.get("businessmodel");
        if (bizModels instanceof DynamicObjectCollection) {
            this.bizModel = new java.util.ArrayList<>(((DynamicObjectCollection) bizModels).size());
            for (DynamicObject bizModelRow : (DynamicObjectCollection) bizModels) {
                this.bizModel.add(bizModelRow.getLong("fbasedataid_id"));
            }
        }

        // Links every dimension to every other one, skipping itself: with A, B and C, A maps to
        // {B, C}, B to {A, C} and C to {A, B}. A relation with one dimension adds no key.
        for (DimRelationEntry entry : this.dimMap.values()) {
            String dimNumber = entry.getDimNumber();
            for (DimRelationEntry subEntry : this.dimMap.values()) {
                String relDimNum = subEntry.getDimNumber();
                if (relDimNum.equals(dimNumber)) {
                    continue;
                }
                Set<String> relDimSet = this.dimRelMap.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                relDimSet.add(relDimNum);
            }
        }
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getAffectRange() {
        return affectRange;
    }

    public void setAffectRange(String affectRange) {
        this.affectRange = affectRange;
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, DimRelationEntry> dimMap) {
        this.dimMap = dimMap;
    }

    public Map<String, Set<String>> getDimRelMap() {
        return dimRelMap;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public List<Long> getBizModel() {
        return bizModel;
    }

    public void setBizModel(List<Long> bizModel) {
        this.bizModel = bizModel;
    }
}
