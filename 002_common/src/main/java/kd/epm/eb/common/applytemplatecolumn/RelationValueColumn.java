/*
 * Template column of type ColumnEnum.RelationValue whose field type is always a number input. It
 * records the ids of a linked dimension, that dimension's business model and the model's scheme,
 * along with DataMapDimension entries, a hierarchy core column key and summary and visibility
 * flags. The JsonTypeName annotation gives Jackson the name RelationValueColumn.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(value = "RelationValueColumn")
public class RelationValueColumn extends BaseColumn {

    private boolean beforesubmitnolook; //预算&审核节点是否看

    /**
     * The three id fields are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long bussinessModelId; //所关联的维度的业务模型Id
    private long dimensionId; //所关联的维度Id
    private long dimensionBussSchemeId; //所关联的维度的业务模型使用的业务模型方案Id
    /**
     * Starts as an empty list, so the getter returns a non-null list until a caller sets null.
     */
    private List<DataMapDimension> dataMapDimensions = new ArrayList<>(10);//指标列对应的配置列数据
    private boolean issummary;   //是否展示上级汇总数据
    private String hcolumnkey;  //层级表格核心列

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.RelationValue;
    }

    //都是数字输入框
    @Override
    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.NumberField;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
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

    public long getDimensionBussSchemeId() {
        return dimensionBussSchemeId;
    }

    public void setDimensionBussSchemeId(long dimensionBussSchemeId) {
        this.dimensionBussSchemeId = dimensionBussSchemeId;
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }

    public boolean isIssummary() {
        return issummary;
    }

    public void setIssummary(boolean issummary) {
        this.issummary = issummary;
    }

    public String getHcolumnkey() {
        return hcolumnkey;
    }

    public void setHcolumnkey(String hcolumnkey) {
        this.hcolumnkey = hcolumnkey;
    }
}
