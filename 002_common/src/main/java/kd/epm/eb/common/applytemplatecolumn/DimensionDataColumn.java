/*
 * Describes a dimension-data column that carries a formula with its dimension mappings, summary
 * and display flags, and a reportTemplates list of Long values. Its kind is pinned to
 * DimensionData, but unlike CalculateColumn it keeps the field type stored in the base class.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * 对应单据体的某一列
 */
@JsonTypeName("DimensionDataColumn")
public class DimensionDataColumn extends BaseColumn {

    /**
     * 提交取消校验
     */
    private boolean beforesubmitnolook;
    /**
     * 引用计算公式中使用
     */
    private List<DataMapDimension> dataMapDimensions =new ArrayList<>(10);
    /**
     * 是否汇总
     */
    private boolean issummary;
    /**
     * 汇总引用字段
     */
    private String hcolumnkey;

    /**
     * 取值方式：汇总一级维度or汇总叶子
     */
    private boolean isaggregation;


    /**
     * 数据表头是否包含行维度
     */
    private boolean containRowDim;

    /**
     * 取值公式
     */
    private String formula;

    private boolean openCalFormula;


    /**
     * 小计值的显示方式
     */
    private boolean isSummaryDisplay;
    /**
     * 数据显示样式 百分比显示方式
     */
    private boolean viewPercentageSign;


    public boolean isIsaggregation() {
        return isaggregation;
    }

    public void setIsaggregation(boolean isaggregation) {
        this.isaggregation = isaggregation;
    }

    /**
     * The isSummaryDisplay/setSummaryDisplay pair gives the bean name summaryDisplay, not the
     * field's spelling isSummaryDisplay.
     */
    public boolean isSummaryDisplay() {
        return isSummaryDisplay;
    }

    public void setSummaryDisplay(boolean summaryDisplay) {
        isSummaryDisplay = summaryDisplay;
    }

    public boolean isViewPercentageSign() {
        return viewPercentageSign;
    }

    public void setViewPercentageSign(boolean viewPercentageSign) {
        this.viewPercentageSign = viewPercentageSign;
    }

    /**
     * Always DimensionData, regardless of setType. getFieldtype is not overridden, so the field
     * type still comes from the inherited field, which is null unless set.
     */
    @Override
    public ColumnEnum getType() {
        return ColumnEnum.DimensionData;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }


    /**
     * Starts empty and is returned live, so edits made through the returned list change this
     * column.
     */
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

    /**
     * 获取取值公式
     */
    public String getFormula() {
        return formula;
    }

    /**
     * 设置取值公式
     *
     * @param formula
     */
    public void setFormula(String formula) {
        this.formula = formula;
    }


    /**
     * This boolean getter uses a get prefix, and bean naming still yields the property
     * openCalFormula.
     */
    public boolean getOpenCalFormula() {
        return openCalFormula;
    }

    public void setOpenCalFormula(boolean openCalFormula) {
        this.openCalFormula = openCalFormula;
    }


    /**
     * Initialized to an empty list with capacity 16. The getter returns it live, and the setter
     * replaces it, possibly with null.
     */
    private List<Long> reportTemplates = new ArrayList<>(16);

    public List<Long> getReportTemplates() {
        return reportTemplates;
    }

    public void setReportTemplates(List<Long> reportTemplates) {
        this.reportTemplates = reportTemplates;
    }

}
