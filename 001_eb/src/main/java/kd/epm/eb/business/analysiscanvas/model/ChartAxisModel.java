/*
 * Serializable bean for one point of a chart series: member name and number, a leaf flag, a value
 * of any type and a dt string. ChartSerialModel holds a list of these.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 图表系列上的一个点
 */
public class ChartAxisModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String num;
    private boolean leaf;
    /**
     * Declared as Object, so the value keeps whatever type it was set or deserialised with.
     */
    private Object value;
    private String dt;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }
}
