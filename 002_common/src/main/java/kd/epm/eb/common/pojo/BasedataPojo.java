/*
 * Holds the id, name and number of a base data record; it can be built empty and filled through
 * setters, or built in one call.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 基础资料的 id、名称、编码
 */
public class BasedataPojo implements Serializable {

    private static final long serialVersionUID = -8236652418791042210L;

    private Long id;
    private String name;
    private String number;

    public BasedataPojo() {
    }

    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        // Returns the number alone, which is null when no number was set.
        return number;
    }
}
