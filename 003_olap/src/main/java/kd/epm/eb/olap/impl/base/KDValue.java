/*
 * Immutable wrapper for a multidimensional value, built only through valueOf. valueOf turns every
 * number into a BigDecimal, so isDecimal and getDecimal treat all numeric types alike. Text is
 * converted to a number only inside getDecimal, and equality compares the wrapped objects.
 */
package kd.epm.eb.olap.impl.base;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 多维数据的值
 */
public class KDValue implements IKDValue, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        // An existing KDValue is returned as is, so wrapping twice does not nest.
        if (value instanceof KDValue) {
            return (KDValue) value;
        }
        // Other numbers go through their string form, e.g. Integer 5 becomes BigDecimal 5 and
        // Double 0.1 becomes 0.1 rather than its binary expansion; a NaN or infinite Double throws
        // NumberFormatException here.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new KDValue(new BigDecimal(value.toString()));
        }
        return new KDValue(value);
    }

    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public String getString() {
        return value == null ? null : value.toString();
    }

    @Override
    public boolean isDecimal() {
        return value instanceof BigDecimal;
    }

    @Override
    public BigDecimal getDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof String) {
            try {
                // Surrounding whitespace is trimmed first, so " 12.5 " gives 12.5; text that is
                // not a number gives null instead of throwing.
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KDValue)) {
            return false;
        }
        // BigDecimal equality includes scale, so values 1.0 and 1.00 are not equal and hash
        // differently.
        return Objects.equals(value, ((KDValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
