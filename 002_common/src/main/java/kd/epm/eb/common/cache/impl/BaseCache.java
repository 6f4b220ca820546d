/*
 * Common identity fields shared by cached objects, with a shallow clone and a short text form.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * 缓存对象的公共部分：id、编码、名称、序号、版本。
 */
public class BaseCache implements Serializable, Cloneable {

    private static final long serialVersionUID = 2150718546215630112L;

    private Long id = null;
    private String number = null;
    private String name = null;
    private int seq = 0;
    private Long version = null;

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

    public int getSeq() {
        return seq;
    }

    /**
     * Null is stored as 0, so getSeq never has to return null.
     */
    public void setSeq(Integer seq) {
        this.seq = seq == null ? 0 : seq;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Object.clone gives a shallow copy, so subclasses share any referenced lists and maps with
     * the clone. The class implements Cloneable, so the catch only turns the checked exception
     * into an unchecked one.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Example: a dataset with id 1, number D01 and name Sales prints as Dataset[1,D01,Sales].
        return getClass().getSimpleName() + "[" + id + "," + number + "," + name + "]";
    }
}
