/*
 * Holds one model's custom property data narrowed to a single dimension number, filtered once in
 * the constructor and then served through lookups. The constructor filters in a chain: properties
 * are kept when their foreign key equals the dimension number, property values when their foreign
 * key is among the kept properties' keys, and relations when their value id is among the kept
 * values' keys. The two long-number maps keep only entries whose key starts with that dimension
 * number. Lookups that take a dimension number resolve a Dimension through a model cache, fetched
 * by model id on first use unless one was set beforehand.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.entity.property.IPropertyFilter;
import kd.epm.eb.common.model.IBaseData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.MapUtils;

public class MemberProDimensionCache {

    private Long modelId;

    private String dimensionNumber;

    private String versionId;

    /**
     * Filled lazily by getModelCache from modelId, or injected through setModelCache; read only by
     * the lookups that take a dimension number.
     */
    private IModelCacheHelper modelCache;

    //当前模型下，当前维度（成员默认维）下的所有属性,key为属性id，value为属性对象
    private Map<Long,CustomProperty> properties;

    //当前模型下，当前维度（成员默认维）下的，key为属性值id，value为属性值对象
    private Map<Long,CustomPropertyValue> propertyValues;

    //当前模型下，当前维度（成员默认维）下的，所有属性与属性值关系
    private List<CustomPropRelation> propRelations;

    //属性值映射，KEY为属性值长编码拼接字符串，如 维度编码!属性编码!属性值编码，value为对应属性值对象
    private Map<String,CustomPropertyValue> propertyValueMap;
    //属性值所引用的静态成员编号，KEY为属性值长编码拼接字符串，如 维度编码!属性编码!属性值编码，VALUE为引用的静态成员编码Set
    private Map<String,Set<String>> propertyValueRefMemberMap;

    public MemberProDimensionCache() {
    }

    public MemberProDimensionCache(Long modelId, String dimensionNumber,
                                   List<CustomProperty> properties,
                                   List<CustomPropertyValue> propertyValues,
                                   List<CustomPropRelation> propRelations,
                                   Map<String,CustomPropertyValue> propertyValueMap,
                                   Map<String,Set<String>> propertyValueRefMemberMap) {
        // The filter set holds only dimensionNumber, so only properties whose foreign key is that
        // number survive. The steps must run in this order because each filter is built from the
        // keys of the previous result.
        this.properties=toMap(Sets.newHashSet(dimensionNumber),properties);
        Set<String> propIds = getKey(this.properties.values());
        this.propertyValues = toMap(propIds, propertyValues);
        Set<String> propValueIds = getKey(this.propertyValues.values());
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        this.propRelations = new ArrayList<>(10);
        if (propRelations != null) {
            for (CustomPropRelation cpr : propRelations) {
                // propValueIds is never null because getKey always returns a set, so a relation is
                // kept only when its value id, as text, is among the kept values' keys. A null
                // relation list leaves an empty list.
                if (propValueIds != null && !propValueIds.contains(String.valueOf(cpr.getPropValueId()))) {
                    continue;
                }
                this.propRelations.add(cpr);
            }
        }

        // A null map passes through filterKey unchanged and stays null, so the lookups that read
        // these two maps depend on non-null input here.
        this.propertyValueMap = filterKey(this.dimensionNumber,propertyValueMap);
        this.propertyValueRefMemberMap = filterKey(this.dimensionNumber,propertyValueRefMemberMap);
    }

    /**
     * @param dimension 维度编码
     * @param propValueLongNumber 属性值长编码
     * @return 维度编码!属性值长编码
     */
    public static String getPropKey(String dimension, String propValueLongNumber) {
        // For example, getPropKey("Entity", "P1!V1") gives "Entity!P1!V1".
        return dimension + "!" + propValueLongNumber;
    }

    public static String getDimensionNumber(String propKey){
        if (StringUtils.isEmpty(propKey)){
            return null;
        }
        // Returns the text before the first "!", or the whole key when there is none. For example,
        // "Entity!P1!V1" yields "Entity".
        return propKey.split("!")[0];
    }

    /**
     * 按维度编码过滤数据，只保留KEY属于该维度的项
     * @param dimensionNumber
     * @param propertyValueMap
     * @return
     */
    private <V> Map<String, V> filterKey(String dimensionNumber, Map<String, V> propertyValueMap) {
        if (propertyValueMap==null){
            return propertyValueMap;
        }
        Map<String, V> map = new HashMap<>();
        for (Map.Entry<String, V> entry : propertyValueMap.entrySet()) {
            // The match is on the whole first segment, so keys for "Entity2" are not kept for
            // "Entity".
            if (dimensionNumber.equals(getDimensionNumber(entry.getKey()))){
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    /**
     * 获取 id
     **/
    private Set<String> getKey(Collection<? extends IPropertyFilter> properties) {
        // Duplicate keys collapse into one entry, and a null collection yields an empty set.
        Set<String> keys = new HashSet<>(16);
        if (properties != null) {
            for (IPropertyFilter f : properties) {
                keys.add(f.getKey());
            }
        }
        return keys;
    }

    //按id建立映射，外键不在filter中的对象被排除
    private <K, V> Map toMap(Set<String> filter, List<V> collection) {
        if (collection==null||collection.isEmpty()){
            // Empty or null input yields an immutable empty map, which is keyed by the Long id
            // from IBaseData.getId.
            return Collections.emptyMap();
        }
        Map<Long, V> map = Maps.newHashMapWithExpectedSize(collection.size());
        for (V v : collection) {
            if (v instanceof IBaseData) {
                // Objects that are not IBaseData are dropped. IBaseData objects that are not
                // IPropertyFilter are kept whatever the filter holds, and a null filter keeps
                // everything. If two objects share an id, the later one overwrites the earlier.
                if (filter == null || !(v instanceof IPropertyFilter) || filter.contains(((IPropertyFilter) v).getForeignKey())) {
                    map.put(((IBaseData) v).getId(), v);
                }
            }
        }
        return map;
    }

    private IModelCacheHelper getModelCache(){
        // Resolves the model cache only once. Later calls reuse the stored instance, including one
        // set through setModelCache.
        if (modelCache == null){
            this.modelCache = ModelCacheContext.getOrCreate(this.modelId);
        }
        return this.modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Map<String, Set<String>> getPropertyValueRefMemberMap() {
        return propertyValueRefMemberMap;
    }

    public CustomProperty getProperty(Long props) {
        return this.properties.get(props);
    }

    public CustomProperty getProperty(String dimNumber, String propNum) {
        if (dimNumber == null || propNum == null){
            return null;
        }
        IModelCacheHelper modelCache = getModelCache();
        // Scans the kept properties and returns the first whose dimension id equals the resolved
        // Dimension's id and whose number equals propNum. It returns null when nothing matches.
        Dimension dimension = modelCache.getDimension(dimNumber);
        for (CustomProperty property : this.properties.values()) {
            if (dimension.getId().equals(property.getDimId()) && propNum.equals(property.getNumber())){
                return property;
            }
        }
        return null;
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return this.propertyValues.get(propValueId);
    }

    public List<CustomPropertyValue> getPropertyValue(Collection<Long> propValueIds) {
        if (propValueIds==null||propValueIds.isEmpty()){
            return Collections.emptyList();
        }
        List<CustomPropertyValue> props = new ArrayList<>(propValueIds.size());
        // Ids that are not cached are skipped silently, so the list can be shorter than the input.
        // Results follow the input's iteration order, and a repeated id is added once per
        // occurrence.
        propValueIds.stream().filter(propValueId -> this.propertyValues.containsKey(propValueId)).forEach(propValueId -> {
            props.add(this.propertyValues.get(propValueId));
        });
        return props;
    }

    public CustomPropertyValue getPropertyValue(String dimNumber, String propNum, String propValueNum) {
        // Builds the key "dim!prop!value" in the same form as the propertyValueMap keys. For
        // example, ("Entity", "P1", "V1") looks up "Entity!P1!V1".
        return this.propertyValueMap.get(String.join("!", dimNumber, propNum, propValueNum));
    }

    public CustomPropertyValue getPropertyValue(String customPropertyValueLongNumberString) {
        return this.propertyValueMap.get(customPropertyValueLongNumberString);
    }

    /**
     * 根据引用的成员编码查找指定维度、属性下的属性值
     * @param dimNumber
     * @param propNum
     * @param memNumber
     * @return
     */
    public CustomPropertyValue getPropertyValueByMemNumber(String dimNumber, String propNum, String memNumber) {
        if (dimNumber == null || propNum == null || memNumber == null){
            return null;
        }
        // Scans every long-number entry and returns the first value whose referenced members
        // contain memNumber.
        for (Map.Entry<String,Set<String>> entry:this.propertyValueRefMemberMap.entrySet()){
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            // The trailing "!" keeps property "P1" from matching keys under "P10". When several
            // values reference the same member, the one returned depends on the map's iteration
            // order.
            if (value.contains(memNumber) && key.startsWith(dimNumber + '!' + propNum + '!')){
                return this.propertyValueMap.get(key);
            }
        }
        return null;
    }

    /**
     * 获取属性对象集合，若属性不存在则返回空集合
     * @param dimensionId
     * @return
     */
    public List<CustomProperty> getPropertiesByDim(Long dimensionId) {
        // Filters the already-scoped properties by dimension id. If no property matches, it
        // returns an empty list rather than null.
        return this.properties.values().stream().filter(e -> e.getDimId().equals(dimensionId)).collect(Collectors.toList());
    }

    /**
     * 获取属性对象集合，若属性不存在则返回空集合
     * @param dimensionNumber
     * @return
     */
    public List<CustomProperty> getPropertiesByDim(String dimensionNumber) {
        IModelCacheHelper modelCache = getModelCache();
        // The Dimension is resolved through the model cache before its id is passed to the Long
        // overload.
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        return getPropertiesByDim(dimension.getId());
    }

    /**
     * 当前模型下，当前维度（成员默认维）下的，所有属性值
     * @return
     */
    public Map<Long,CustomPropertyValue> getPropertyValues(){
        return this.propertyValues;
    }

    /**
     * 当前模型下，当前维度（成员默认维）下的，指定属性的所有属性值
     * @return
     */
    public List<CustomPropertyValue> getPropertyValuesByProp(Long propId){
        if(IDUtils.isNull(propId)){
            return Collections.emptyList();
        }
        // A value whose getProp is null is skipped, not matched.
        return getPropertyValues().values().stream()
                .filter(e -> e.getProp()!=null && propId.equals(e.getProp().getId())).collect(Collectors.toList());
    }

    /**
     * First gathers the properties of dimId into a set, then keeps the values whose getProp is in
     * that set. The match therefore relies on CustomProperty equality and hashing.
     */
    public List<CustomPropertyValue> getPropertyValuesByDim(Long dimId){
        if(IDUtils.isNull(dimId)){
            return Collections.emptyList();
        }
        //横向维
        Set<CustomProperty> collect = this.properties.values().stream()
                .filter(e -> dimId.equals(e.getDimId())).collect(Collectors.toSet());
        //横向维下属性值
        return this.propertyValues.values().stream()
                .filter(e -> collect.contains(e.getProp())).collect(Collectors.toList());
    }



    /**
     * 当前模型下，当前维度（成员默认维）下的，所有属性与属性值关系
     * @return
     */
    public List<CustomPropRelation> getPropRelations(){
        return propRelations;
    }
    
    public Set<String> getRefMembers(String dimNumber, String propNumber, String propValueNumber){
    	// A null or empty map returns an empty set. Otherwise the lookup returns null when the
    	// "dim!prop!value" key is absent.
    	if(MapUtils.isEmpty(this.propertyValueRefMemberMap)) {
    		return Collections.emptySet();
    	}

    	return this.propertyValueRefMemberMap.get(dimNumber + '!' + propNumber + '!' + propValueNumber);
    }


    /**
     * longNumber is the property-and-value part of the key, such as "P1!V1", so the lookup key
     * becomes "Entity!P1!V1".
     */
    public Set<String> getRefMembersByLongNumber(String dimNumber,String longNumber){
        return this.propertyValueRefMemberMap.get(dimNumber + '!' + longNumber);
    }


}
