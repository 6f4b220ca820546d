/*
 * Template column of type ColumnEnum.Measure that adds flags for visibility before submission,
 * summary display and aggregation, a hierarchy core column key, and a list of DataMapDimension
 * entries. It overrides only getType, so its field type comes from BaseColumn. The JsonTypeName
 * annotation gives Jackson the name MeasureColumn for this subclass.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(value = "MeasureColumn")
public class MeasureColumn extends BaseColumn {

    private boolean beforesubmitnolook; //预算&审核节点是否看
    /**
     * Starts as an empty list, so the getter returns a non-null list until a caller sets null.
     */
    private List<DataMapDimension> dataMapDimensions = new ArrayList<>(10);//指标列对应的维度
    private boolean issummary;   //是否展示上级汇总数据
    private String hcolumnkey;  //层级表格核心列
    private boolean isaggregation;//是否聚合行

    /**
     * The accessors isSummaryDisplay and setSummaryDisplay expose this as the bean property
     * summaryDisplay, not isSummaryDisplay, for serializers that work from bean accessors.
     */
    private boolean isSummaryDisplay;//是否展示汇总行
    private boolean containRowDim; //是否含有行维度

    public boolean isSummaryDisplay() {
        return isSummaryDisplay;
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        isSummaryDisplay = summaryDisplay;
    }

    /**
     * Named isIsaggregation so that the bean property is isaggregation, which matches the field
     * name.
     */
    public boolean isIsaggregation() {
        return isaggregation;
    }

    public void setIsaggregation(boolean isaggregation) {
        this.isaggregation = isaggregation;
    }

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.Measure;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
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

    public boolean isContainRowDim() {
        return containRowDim;
    }

    public void setContainRowDim(boolean containRowDim) {
        this.containRowDim = containRowDim;
    }
}
