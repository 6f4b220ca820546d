/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.CompareTypeDto: a compare type as sent to the
   filter grid (id, name). */
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private boolean multi;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name, boolean multi) {
        this.id = id;
        this.name = name;
        this.multi = multi;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
