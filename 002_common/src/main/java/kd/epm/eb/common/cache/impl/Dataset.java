/*
 * Cached description of a dataset, built from an eb_dataset row by the of factories. Setters then
 * fill in the cube number, the dimension list and the view maps keyed by dimension. The collection
 * setters turn null into an empty value, so those getters never return null.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 缓存的数据集：所属业务模型、引用的维度、各维度的视图和对应的 cube 编码。
 */
public class Dataset extends BaseCache {

    private static final long serialVersionUID = -1417358117916213962L;

    private Long modelId;
    private Long busModelId;
    private String cubeNumber;
    private List<String> dimensionList = new ArrayList<>(16);
    /**
     * Defaults to an immutable empty map, so callers must not add to the map returned before
     * setViewMap is called.
     */
    private Map<String, Long> viewMap = Collections.emptyMap();
    private Map<String, Long> includeBaseViewMap = Collections.emptyMap();

    public Dataset() {
    }

    public Dataset(Long id, String number, String name) {
        setId(id);
        setNumber(number);
        setName(name);
    }

    /**
     * 由数据集对象（eb_dataset）生成，对象为空时返回null
     */
    public static Dataset of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Dataset dataset = new Dataset(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
        // The model and businessmodel fields are read only when the object's type defines them.
        // Otherwise modelId and busModelId stay null.
        if (obj.getDynamicObjectType().getProperties().containsKey("model")) {
            dataset.setModelId(IDUtils.toLong(obj.get("model")));
        }
        if (obj.getDynamicObjectType().getProperties().containsKey("businessmodel")) {
            dataset.setBusModelId(IDUtils.toLong(obj.get("businessmodel")));
        }
        return dataset;
    }

    /**
     * Only the first object of the array is used. A null or empty array gives null.
     */
    public static Dataset of(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return null;
        }
        return of(objs[0]);
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        // Null becomes a new, mutable empty list. Any other list is stored as given, not copied.
        this.dimensionList = dimensionList == null ? new ArrayList<>(0) : dimensionList;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        // Null becomes the immutable empty map, unlike the list setter above, which returns a
        // mutable list.
        this.viewMap = viewMap == null ? Collections.emptyMap() : viewMap;
    }

    public Map<String, Long> getIncludeBaseViewMap() {
        return includeBaseViewMap;
    }

    public void setIncludeBaseViewMap(Map<String, Long> includeBaseViewMap) {
        this.includeBaseViewMap = includeBaseViewMap == null ? Collections.emptyMap() : includeBaseViewMap;
    }
}
