/*
 * A plain serializable member of a dimension, built directly or copied from a cached member. The
 * dimension back link is set by Dimension.add. It is transient and kept out of fastjson output, so
 * neither Java serialization nor JSON writing walks back into the dimension and its member list.
 */
package kd.epm.eb.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 成员的简单模型
 */
public class Member implements Serializable, IBaseData {

    private static final long serialVersionUID = -4480166296571207712L;

    private Long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * New members count as leaves until setLeaf says otherwise.
     */
    private boolean leaf = true;
    /** 是否已经过映射（映射后的成员不再映射） */
    private boolean mapping = false;
    /**
     * The annotation on the field and on the getter keeps fastjson from writing the link.
     * transient keeps Java serialization from writing it, so the link is null after
     * deserialization.
     */
    @JSONField(serialize = false)
    private transient Dimension dimension;

    public Member() {
    }

    public Member(Long id) {
        this.id = id;
    }

    public Member(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    /** 由缓存的成员生成 */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cache) {
        // A null cached member gives null.
        if (cache == null) {
            return null;
        }
        Member member = new Member(cache.getId(), cache.getName(), cache.getNumber());
        member.setLongNumber(cache.getLongNumber());
        // Copies id, name, number, long number and the leaf flag only. mapping stays false and
        // dimension stays unset.
        member.setLeaf(cache.isLeaf());
        return member;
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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isMapping() {
        return mapping;
    }

    public void setMapping(boolean mapping) {
        this.mapping = mapping;
    }

    @JSONField(serialize = false)
    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String toString() {
        return number;
    }
}
