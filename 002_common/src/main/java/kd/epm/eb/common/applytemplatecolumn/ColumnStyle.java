/*
 * Serializable display style of an apply-template column: text and background colours, alignment
 * and weight. Fields left unset stay null, and bold stays false.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * Display style of an apply-template column.
 */
public class ColumnStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 前景色 */
    private String foreColor;
    /** 背景色 */
    private String backColor;
    /** 对齐方式 left/center/right */
    private String textAlign;
    /**
     * Primitive, so missing data means not bold.
     */
    private boolean bold;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
