/*
 * Serializable bean for one dimension of a card: the dimension, a single-member flag s, and its
 * members.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 卡片中一个维度的成员配置，s 为单成员
 */
public class DimensionModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    private Boolean s;
    private List<MemberModel> mems;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    /**
     * A null s reads as false, so this getter never returns null.
     */
    public Boolean getS() {
        return Boolean.TRUE.equals(s);
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<MemberModel> getMems() {
        return mems;
    }

    public void setMems(List<MemberModel> mems) {
        this.mems = mems;
    }
}
