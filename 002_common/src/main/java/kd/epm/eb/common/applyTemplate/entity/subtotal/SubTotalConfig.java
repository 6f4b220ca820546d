/*
 * Serializable holder for one dimension's subtotal setting: the dimension's number and id plus the
 * set of member ids to subtotal. memberIds stays null until set, and nothing checks that dimNumber
 * and dimId refer to the same dimension.
 */
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.io.Serializable;
import java.util.Set;

/**
 * @ Description 维度小计具体配置
 *
 */
public class SubTotalConfig implements Serializable {
    private String dimNumber;
    private long dimId;
    private Set<Long> memberIds;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }
}
