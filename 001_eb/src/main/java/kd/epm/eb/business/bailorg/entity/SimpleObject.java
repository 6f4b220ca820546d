/*
 * Serializable holder of an id, number and name. Equality and hash code use only id and number.
 * Two objects that differ only in name are therefore equal and collide as set elements or map
 * keys, while toString prints all three fields.
 */
package kd.epm.eb.business.bailorg.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * id、编码、名称的简单对象（成员、组织等）
 */
public class SimpleObject implements Serializable {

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

    public SimpleObject() {
    }

    public SimpleObject(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimpleObject)) {
            return false;
        }
        SimpleObject that = (SimpleObject) o;
        // Objects.equals treats two null ids as equal. Example: (1, "A", "x") equals (1, "A",
        // "y").
        return Objects.equals(id, that.id) && Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return "SimpleObject{id=" + id + ", number=" + number + ", name=" + name + "}";
    }
}
