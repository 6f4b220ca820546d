/*
 * Holds a dimension member referenced by a formula: id, number, name and the number of its
 * dimension, as a serializable bean.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 公式引用的维度成员
 */
public class DimMemberPojo implements Serializable {

    /**
     * Explicit serialization id; altering it makes members serialized earlier unreadable.
     */
    private static final long serialVersionUID = -8120573415905315401L;

    private Long id;
    private String number;
    private String name;
    private String dimNumber;

    /**
     * Leaves every field null; the four-argument constructor sets all of them in declaration
     * order.
     */
    public DimMemberPojo() {
    }

    public DimMemberPojo(Long id, String number, String name, String dimNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimNumber = dimNumber;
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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
