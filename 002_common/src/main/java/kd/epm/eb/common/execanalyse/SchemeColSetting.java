package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

/**
 * Setting of one analysis column of a scheme: its key and name, the column type (AnalysePreColType number), whether it is shown, and its order.
 */
public class SchemeColSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String colKey;
    private String colName;
    private String colType;
    private boolean show = true;
    private int seq;

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
