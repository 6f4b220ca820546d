/*
 * Holds the adjustment data for one column of a central-approval row: the column key and type, the
 * values before, during and after the adjustment, the dimension members, a member hash and a
 * primary key. It has no logic of its own. Callers fill it through setters and read it back, and
 * AppAdjustRecord keeps a list of these for each row.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * description: 审批流程中列的调整数据信息
 *
 */
public class AdjustRecordColInfo implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize, with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = -8728744663423656395L;
    // 表单动态列的key
    private String key;
    // 列类型
    private AppRecordColType type;
    // 调整前的值
    private Object preAdjust;
    // 调整值
    private Object adjust;
    // 调整后的值
    private Object afterAdjust;

    public Object getAdjust() {
        return adjust;
    }

    public void setAdjust(Object adjust) {
        this.adjust = adjust;
    }

    // 维度成员hash，默认为0
    private Integer memberHashCode = 0;
    // 维度成员
    private List<String> dimMembers = new ArrayList<>(16);

    // 主键ID
    private Long pkId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AppRecordColType getType() {
        return type;
    }

    public void setType(AppRecordColType type) {
        this.type = type;
    }

    public Object getPreAdjust() {
        return preAdjust;
    }

    public void setPreAdjust(Object preAdjust) {
        this.preAdjust = preAdjust;
    }

    public Object getAfterAdjust() {
        return afterAdjust;
    }

    public void setAfterAdjust(Object afterAdjust) {
        this.afterAdjust = afterAdjust;
    }

    /**
     * Returns 0 until a hash is set, not null, unless null was passed to the setter.
     */
    public Integer getMemberHashCode() {
        return memberHashCode;
    }

    public void setMemberHashCode(Integer memberHashCode) {
        this.memberHashCode = memberHashCode;
    }

    /**
     * Returns the stored list itself, not a copy, so members added through it change this object.
     */
    public List<String> getDimMembers() {
        return dimMembers;
    }

    /**
     * Stores the given list as it is. Passing null replaces the empty default, and getDimMembers
     * then returns null.
     */
    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }


    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }
}
