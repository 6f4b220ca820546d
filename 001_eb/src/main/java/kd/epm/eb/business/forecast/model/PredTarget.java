/*
 * Plain bean for one forecast target cell. It holds the cell's member codes, a name, a data unit
 * and a dimension view, each as an unparsed String.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 预测对象：一个单元格（各维度成员编码的 JSON）、名称、数据单位与维度视图
 */
public class PredTarget {

    /**
     * 单元格各维度成员编码的 JSON：{维度编码: 成员编码}
     */
    private String number;

    private String name;

    /**
     * 数据单位
     */
    private String dataUnit;

    /**
     * 维度视图 JSON：{维度编码: 视图id}
     */
    private String dimView;

    public String getNumber() {
        return number;
    }

    /**
     * Kept as JSON text rather than a map, so callers parse it before use.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

}
