/*
 * Template entry bean that can be built empty or from id and type; how it behaves in collections
 * is decided by equals and hashCode.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 模板分录：模板id、类型、编码、名称
 */
public class TemplateEntryPojo implements Serializable {

    private static final long serialVersionUID = 3378440118761602851L;

    private Long id;
    private String type;
    private String number;
    private String name;

    public TemplateEntryPojo() {
    }

    public TemplateEntryPojo(Long id, String type) {
        this.id = id;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /** 同一模板：id 和类型相同（分配时按此去掉已分配的模板） */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateEntryPojo)) {
            return false;
        }
        TemplateEntryPojo other = (TemplateEntryPojo) o;
        // Example: (10, A) with number X equals (10, A) with number Y but not (10, B); null ids or
        // types count as equal to each other.
        return Objects.equals(id, other.id) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so hash-based sets and maps stay
        // consistent with equals.
        return Objects.hash(id, type);
    }
}
