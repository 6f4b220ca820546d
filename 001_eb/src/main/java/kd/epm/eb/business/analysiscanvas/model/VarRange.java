/*
 * One slider entry: member number and name, current value, cell type code, data type, a changed
 * flag and the change time. The class comment gives the cell type codes as 1, 2 and 4.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;

/**
 * 滑动条的一个变量：num 成员编码，v 值，ct 单元格类型（1实细、2锁定、4有规则），dt 数据类型，c 是否修改，t 修改时间
 */
public class VarRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String num;
    private String name;
    private Object v;
    private Integer ct;
    private String dt;
    /**
     * A Boolean, so null is possible and callers must not unbox it unchecked.
     */
    private Boolean c;
    private Long t;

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

    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }

    public Integer getCt() {
        return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public Boolean getC() {
        return c;
    }

    public void setC(Boolean c) {
        this.c = c;
    }

    public Long getT() {
        // Returns 0 when no time has been set, so callers can compare change times without a null
        // check; the stored field itself stays null.
        return t == null ? 0L : t;
    }

    public void setT(Long t) {
        this.t = t;
    }
}
