/*
 * Maps rows of the dimension mapping category entity into plain objects holding id, number, name,
 * model, parent and creation time. The static of methods convert one row or a whole collection;
 * the remaining methods are accessors.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 维度映射分类（eb_integration_mapcat）
 */
public class DataIntegrationMapCat {

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    /**
     * Parent category id as read from parentid; nothing here checks that it refers to an existing
     * category.
     */
    private Long parentid;
    private Date createTime;

    /**
     * Reads each field by its stored property name; dy must not be null.
     */
    public static DataIntegrationMapCat of(DynamicObject dy) {
        DataIntegrationMapCat cat = new DataIntegrationMapCat();
        cat.setId(dy.getLong("id"));
        cat.setNumber(dy.getString("number"));
        cat.setName(dy.getString("name"));
        cat.setModelId(dy.getLong("modelid"));
        cat.setParentid(dy.getLong("parentid"));
        cat.setCreateTime(dy.getDate("createtime"));
        return cat;
    }

    /**
     * A null collection yields an empty mutable list; otherwise there is one object per row, in
     * the collection's order.
     */
    public static List<DataIntegrationMapCat> of(DynamicObjectCollection list) {
        List<DataIntegrationMapCat> result = new ArrayList<>(list == null ? 0 : list.size());
        if (list != null) {
            for (DynamicObject dy : list) {
                result.add(of(dy));
            }
        }
        return result;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentid() {
        return parentid;
    }

    public void setParentid(Long parentid) {
        this.parentid = parentid;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
