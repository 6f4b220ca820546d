/*
 * Serializable holder for a member referenced by a rule's right side: member id, member number and
 * the number of its dimension. It has a no-argument constructor with setters and a constructor
 * taking all three fields.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * 规则右侧项引用的成员（查询用）
 */
public class FormulaMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    /**
     * Dimension number, not id, naming the dimension the member belongs to.
     */
    private String dimNumber;

    public FormulaMemberDto() {
    }

    public FormulaMemberDto(Long id, String number, String dimNumber) {
        this.id = id;
        this.number = number;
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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
