/*
 * Serializable description of one accounting dimension within a general-ledger dimension
 * combination: its flex field, type identity, value type, and the member values it holds.
 * getSubMembers creates an empty list on first read, so callers can add values without a null
 * check.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 总账核算维度组合里的一个核算维度：弹性域字段、类型（值类型 1 基础资料、2 辅助资料、3 文本）及其取值
 */
public class DataGatherGLTypeRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String flexField;
    private Long typeId;
    /**
     * Value type code, per the class note: 1 base data, 2 assistant data, 3 text. As a primitive
     * int it is 0 until set.
     */
    private int valueType;
    private String typeName;
    private String typeNumber;
    private String typeFormId;
    private String number;
    private Collection<DataGatherGLMember> subMembers;

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getTypeFormId() {
        return typeFormId;
    }

    public void setTypeFormId(String typeFormId) {
        this.typeFormId = typeFormId;
    }

    /**
     * 核算维度（bd_asstacttype）编码
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Collection<DataGatherGLMember> getSubMembers() {
        // Lazy creation also covers deserialized objects and a setSubMembers(null) call.
        if (subMembers == null) {
            subMembers = new ArrayList<>(4);
        }
        return subMembers;
    }

    /**
     * Accepts any Collection and stores it as is, so the caller's set or list becomes the live
     * member collection.
     */
    public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
        this.subMembers = subMembers;
    }
}
