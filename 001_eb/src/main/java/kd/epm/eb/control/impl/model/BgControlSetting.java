/*
 * Holds one control rule of a control scheme: its group number and parent group, the dimensions
 * controlled one by one with their allowed member numbers, an overspend flag and a warning
 * percentage. ControlParam.calc runs the group check only when groupNo is above zero and compares
 * warningRate with the used percentage. ControlParam.getGroupKey reads the member-number map to
 * build group keys.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 控制设置（控制方案中的一条控制规则）：控制组号、按维度控制的维度与成员、是否允许超支
 */
public class BgControlSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 组号，大于 0 表示按组控制
     */
    private int groupNo;

    /**
     * 父组号
     */
    private int parentGroupNo;

    /**
     * 按维度控制：维度id -> 该维度参与控制的成员编码（空集表示全部成员）
     */
    private Map<Long, Set<String>> oboMemberNumberMap = new HashMap<>(8);

    /**
     * 按维度控制的维度id（有序）
     */
    private List<Long> oboDimIds = new ArrayList<>(8);

    /**
     * 是否允许超支
     */
    private boolean beyond;

    /**
     * 预警比例（%）
     */
    private java.math.BigDecimal warningRate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    public int getParentGroupNo() {
        return parentGroupNo;
    }

    public void setParentGroupNo(int parentGroupNo) {
        this.parentGroupNo = parentGroupNo;
    }

    /**
     * Returns the live map, so a caller that adds to it changes this setting. In getGroupKey a
     * null or empty set keeps the member number, and any other set turns a number it lacks into *.
     */
    public Map<Long, Set<String>> getOboMemberNumberMap() {
        return oboMemberNumberMap;
    }

    public void setOboMemberNumberMap(Map<Long, Set<String>> oboMemberNumberMap) {
        this.oboMemberNumberMap = oboMemberNumberMap;
    }

    public List<Long> getOboDimIds() {
        return oboDimIds;
    }

    public void setOboDimIds(List<Long> oboDimIds) {
        this.oboDimIds = oboDimIds;
    }

    public boolean isBeyond() {
        return beyond;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }

    /**
     * A percentage such as 80, which ControlParam.calc compares with (used + amend) × 100 /
     * budget, rounded to four decimals.
     */
    public java.math.BigDecimal getWarningRate() {
        return warningRate;
    }

    public void setWarningRate(java.math.BigDecimal warningRate) {
        this.warningRate = warningRate;
    }
}
