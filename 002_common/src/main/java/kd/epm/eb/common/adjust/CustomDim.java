/*
 * Pairs two BasicData references, one for the dimension and one for its member. Both start as null
 * and are set separately through the setters.
 */
package kd.epm.eb.common.adjust;

import java.io.Serializable;

/**
 * The member of a custom dimension on an adjust-bill detail row.
 */
public class CustomDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private BasicData dimension;
    private BasicData member;

    public BasicData getDimension() {
        return dimension;
    }

    public void setDimension(BasicData dimension) {
        this.dimension = dimension;
    }

    public BasicData getMember() {
        return member;
    }

    public void setMember(BasicData member) {
        this.member = member;
    }
}
