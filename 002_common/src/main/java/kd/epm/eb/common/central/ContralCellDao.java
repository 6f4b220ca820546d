/*
 * Plain holder for one scheme row; it does not parse its range text.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;

/**
 * 归口方案的一行管控范围：管控组织、维度范围、被管控组织范围
 */
public class ContralCellDao implements Serializable {

    private static final long serialVersionUID = -4305271812316705221L;

    /**
     * Primitive long, so an unset organization reads as 0 rather than null.
     */
    private long targetEntity;
    /**
     * Stored as raw text, exactly as set.
     */
    private String dimensionrange;
    private String entityRange;

    public long getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(long targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getDimensionrange() {
        return dimensionrange;
    }

    public void setDimensionrange(String dimensionrange) {
        this.dimensionrange = dimensionrange;
    }

    public String getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(String entityRange) {
        this.entityRange = entityRange;
    }
}
