/*
 * Serializable holder for an id, a number and a name. It can be built empty and filled through
 * setters or serialization, or built in one step through the three-argument constructor.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;

/**
 * A base-data reference of an adjust bill: id, number and name.
 */
public class BasicData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a boxed Long, so null means no id has been set.
     */
    private Long id;
    private String number;
    private String name;

    public BasicData() {
    }

    public BasicData(Long id, String number, String name) {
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
