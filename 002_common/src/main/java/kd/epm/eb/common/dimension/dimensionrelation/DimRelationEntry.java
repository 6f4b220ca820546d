package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;

/**
 * One dimension column of a dimension-member relation: the dimension, its view, and the custom property whose values stand for the members (0 when members are used directly).
 */
public class DimRelationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private String dimNumber;
    private Long viewId;
    private Long propertyId;

    public DimRelationEntry() {
    }

    public DimRelationEntry(Long dimensionId, String dimNumber, Long viewId, Long propertyId) {
        this.dimensionId = dimensionId;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
        this.propertyId = propertyId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }
}
