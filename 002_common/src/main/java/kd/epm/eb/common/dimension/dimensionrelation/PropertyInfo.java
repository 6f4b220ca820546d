/*
 * Plain serializable bean holding one custom-property value's id, number and name. Both
 * constructors and all setters only assign, so any field may be null. The no-arg constructor
 * leaves everything null for setter-based filling, and the fixed serialVersionUID of 1L keeps
 * serialized forms compatible while the field set stays unchanged.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * A custom-property value (eb_custompropertyvalue) shown in a relation: id, number and name.
 */
public class PropertyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public PropertyInfo() {
    }

    public PropertyInfo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
