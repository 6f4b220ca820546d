/*
 * Serializable bean for one chart series in ChartModel's serVals: a series name, a number, a type,
 * and its points as ChartAxisModel entries.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 图表的一个系列
 */
public class ChartSerialModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String serial;
    private String num;
    private String type;
    /**
     * The series' points, in list order.
     */
    private List<ChartAxisModel> axisList;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ChartAxisModel> getAxisList() {
        return axisList;
    }

    public void setAxisList(List<ChartAxisModel> axisList) {
        this.axisList = axisList;
    }
}
