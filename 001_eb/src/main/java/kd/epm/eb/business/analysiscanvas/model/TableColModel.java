/*
 * A serializable bean for one table column, holding the column's member number, name, function
 * column type and data type, kept in TableModel.cols.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 表格的一列；func 为函数列类型（FuncColEnum 名称）
 */
public class TableColModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String num;
    private String name;
    private String func;
    /**
     * A data type string, stored as received.
     */
    private String dt;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
