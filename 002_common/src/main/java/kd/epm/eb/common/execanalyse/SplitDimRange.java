package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

/**
 * A split range of one dimension: the query is run once per member of the range.
 */
public class SplitDimRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String memberNumber;
    private int range;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
