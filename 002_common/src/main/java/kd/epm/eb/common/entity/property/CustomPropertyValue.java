/*
 * Serializable value of a custom property, implementing IPropertyFilter through getId and
 * getForeignKey. The owning CustomProperty is a link that neither Java serialization (transient)
 * nor fastjson (serialize=false) writes. After such a round trip, getForeignKey returns null until
 * setProp is called again. toString prefers the long number and falls back to the plain number
 * when it is unset.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 自定义属性值（eb_custompropertyvalue）
 */
public class CustomPropertyValue implements IPropertyFilter, Serializable {

    private static final long serialVersionUID = -6212787140349066517L;

    private Long id;
    private String number;
    private String name;
    private int dseq;
    /** 所属属性 */
    @JSONField(serialize = false)
    private transient CustomProperty prop;
    /** 属性编码!属性值编码 */
    private String longNumber;
    /** 在所属属性的值中的顺序（从1开始），多维计算中作为属性取值 */
    private int globalOrder;

    public CustomPropertyValue() {
    }

    public CustomPropertyValue(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        // A null sequence is stored as 0 because the field is a primitive int.
        this.dseq = dseq == null ? 0 : dseq;
    }

    public CustomProperty getProp() {
        return prop;
    }

    public void setProp(CustomProperty prop) {
        this.prop = prop;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getGlobalOrder() {
        return globalOrder;
    }

    public void setGlobalOrder(int globalOrder) {
        this.globalOrder = globalOrder;
    }

    /** 外键：所属属性id */
    @Override
    public String getForeignKey() {
        // Returns the owning property's id as text, or null when no owner is linked.
        return prop == null ? null : String.valueOf(prop.getId());
    }

    @Override
    public String toString() {
        return longNumber == null ? number : longNumber;
    }
}
