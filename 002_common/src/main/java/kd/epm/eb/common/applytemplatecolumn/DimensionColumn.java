/*
 * Apply-template column whose cell value is a member of a dimension, picked within the listed
 * member ranges and shown by number, name or both. The Jackson type name lets polymorphic column
 * data be read back as this subclass. The type and field type are fixed by the overrides, so only
 * the model, dimension, ranges and display option vary. RelationDimensionColumn extends it,
 * replacing the type but keeping BaseDataField.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * A column whose value is a member of a dimension (base data), chosen within member ranges.
 */
@JsonTypeName(value = "DimensionColumn")
public class DimensionColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so 0 stands for unset in both ids.
     */
    private long bussinessModelId;
    private long dimensionId;
    private String dimNumber;
    /**
     * Starts empty, not null; each entry is a member with its range scope.
     */
    private List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>(4);
    /**
     * Defaults to showing the name unless data sets otherwise.
     */
    private ShowOptionEnum showOptionEnum = ShowOptionEnum.Name;

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Dimension;
    }

    /**
     * Always a base-data field, so each cell holds a single member reference.
     */
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.BaseDataField;
    }

    public long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public ShowOptionEnum getShowOptionEnum() {
        return showOptionEnum;
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
    }
}
