/*
 * Pairs a changed value with the time of the change.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.io.Serializable;

/**
 * 修改值及修改时间
 */
public class ValueDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object v;
    private Long t;

    public ValueDto() {
    }

    public ValueDto(Object v, Long t) {
        this.v = v;
        this.t = t;
    }

    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }

    @Override
    public String toString() {
        // Renders as value@time; for example, v = 5 and t = 1000 give "5@1000", and a null part
        // prints as "null".
        return v + "@" + t;
    }
}
