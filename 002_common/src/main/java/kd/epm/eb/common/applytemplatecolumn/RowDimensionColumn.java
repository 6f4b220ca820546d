/*
 * Template column of type ColumnEnum.RowDimension backed by a base-data field. It holds the
 * dimension and business model ids, the dimension number, member ranges, relation scheme ids, show
 * option and hide and read-only flags. The JsonTypeName annotation gives Jackson the name
 * RowDimensionColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(value = "RowDimensionColumn")
public class RowDimensionColumn extends BaseColumn {

    private long bussinessModelId; //所关联的维度的业务模型Id
    private long dimensionId; //所关联的维度Id
    private String dimNumber; //所关联的维度编码
    /**
     * A boxed Boolean, like hide, so it can be null when unset, while readonly is a primitive that
     * defaults to false. Callers that unbox getEnableDimensionRelation or getHide must handle
     * null.
     */
    private Boolean enableDimensionRelation; //维度关联方案(Y/N)
    private Boolean hide; //是否隐藏（Y/N）
    private boolean readonly; //是否只读
    /**
     * Starts as an empty list, whereas dimensionMemberRanges has no initializer and stays null
     * until it is set.
     */
    private List<Long> dimensionRelationSchemas = new ArrayList<>(16); //维度关联关系下的关系方案Ids
    private List<DimensionMemberRange> dimensionMemberRanges;//维度成员范围
    private ShowOptionEnum showOptionEnum; //显示选项（编码、名称、名称 | 编码）

    public ShowOptionEnum getShowOptionEnum() {
        return showOptionEnum;
    }

    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.BaseDataField;
    }

    public void setShowOptionEnum(ShowOptionEnum showOptionEnum) {
        this.showOptionEnum = showOptionEnum;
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

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.RowDimension;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Boolean getEnableDimensionRelation() {
        return enableDimensionRelation;
    }

    public void setEnableDimensionRelation(Boolean enableDimensionRelation) {
        this.enableDimensionRelation = enableDimensionRelation;
    }

    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    /**
     * Uses the get prefix on a primitive boolean, so the bean property is still named readonly.
     */
    public boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public List<Long> getDimensionRelationSchemas() {
        return dimensionRelationSchemas;
    }

    public void setDimensionRelationSchemas(List<Long> dimensionRelationSchemas) {
        this.dimensionRelationSchemas = dimensionRelationSchemas;
    }
}
