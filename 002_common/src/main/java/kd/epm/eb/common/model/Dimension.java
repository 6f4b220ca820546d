/*
 * A plain serializable dimension together with the members chosen for it. It can be built from a
 * dimension record, reading optional fields only if the record's type declares them, or from a
 * cached dimension, which copies the same fields. Neither path fills members or viewId. add links
 * each member back to this dimension. Member keeps that link as transient, so serialization does
 * not follow it back.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度的简单模型：维度信息和选中的成员。
 */
public class Dimension implements Serializable, IBaseData {

    private static final long serialVersionUID = 3528096173412251380L;

    private Long id;
    private String name;
    private String number;
    private String shortNumber;
    private String memberModel;
    private String fieldMapped;
    /** 使用的视图id */
    private Long viewId;
    /**
     * Members are kept in the order they were added. getMembers returns this live list.
     */
    private List<Member> members = new ArrayList<>(4);

    public Dimension() {
    }

    public Dimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** 由 epm_dimension 行生成（有哪些字段取哪些） */
    public static Dimension of(DynamicObject obj) {
        // id, name and number are read unconditionally; the next three fields are set only if the
        // record's type declares them.
        Dimension dimension = new Dimension(obj.getLong("id"), obj.getString("name"), obj.getString("number"));
        if (obj.getDynamicObjectType().getProperties().containsKey("shortnumber")) {
            dimension.setShortNumber(obj.getString("shortnumber"));
        }
        if (obj.getDynamicObjectType().getProperties().containsKey("membermodel")) {
            dimension.setMemberModel(obj.getString("membermodel"));
        }
        if (obj.getDynamicObjectType().getProperties().containsKey("fieldmapped")) {
            dimension.setFieldMapped(obj.getString("fieldmapped"));
        }
        return dimension;
    }

    /** 由缓存的维度生成（不含成员） */
    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension cache) {
        // A null cached dimension gives null instead of an empty dimension.
        if (cache == null) {
            return null;
        }
        Dimension dimension = new Dimension(cache.getId(), cache.getName(), cache.getNumber());
        dimension.setShortNumber(cache.getShortNumber());
        dimension.setMemberModel(cache.getMemberModel());
        dimension.setFieldMapped(cache.getFieldMapped());
        return dimension;
    }

    /** 添加成员，成员的维度指向本维度 */
    public Dimension add(Member member) {
        if (member != null) {
            // The back link is set before the member is added. A member added to two dimensions
            // ends up pointing at the last one, while both lists keep it. A null member is
            // ignored.
            member.setDimension(this);
            members.add(member);
        }
        return this;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        // A null argument becomes an empty list. A given list is used directly; its members' back
        // links are not set, unlike with add.
        this.members = members == null ? new ArrayList<>(0) : members;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public String getFieldMapped() {
        return fieldMapped;
    }

    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String toString() {
        // Shows only the number, or "null" if none is set.
        return number;
    }
}
