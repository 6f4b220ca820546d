/*
 * Serializable value of one general-ledger accounting dimension, identified by id, number and
 * name.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 总账核算维度的一个取值（基础资料或辅助资料成员、或文本值）
 */
public class DataGatherGLMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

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

    @Override
    public String toString() {
        // Prints the number followed by the id in parentheses, for example 1001(42); unset fields
        // print as null.
        return number + "(" + id + ")";
    }
}
