/*
 * Identifies a dimension attribute referenced by a rule as a pair of dimension number and
 * attribute name, with value equality so duplicates collapse in hash-based collections.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.Objects;

/**
 * 规则引用的维度属性
 */
public class DimAttribute {

    private String dimNumber;

    private String attribute;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Both fields take part and nulls compare equal; since the fields are mutable, changing one
     * after the object is stored in a hash set or as a map key leaves it under its old hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimAttribute)) {
            return false;
        }
        DimAttribute that = (DimAttribute) o;
        return Objects.equals(dimNumber, that.dimNumber) && Objects.equals(attribute, that.attribute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, attribute);
    }
}
