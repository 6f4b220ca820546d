package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * A member with its range (RangeEnum value) chosen for a dimension column.
 */
public class DimensionMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /** RangeEnum value, e.g. 10 = the member only, 50 = the member and all below */
    private int scope;

    public DimensionMemberRange() {
    }

    public DimensionMemberRange(long id, String number, String name, int scope) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.scope = scope;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
