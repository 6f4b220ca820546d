/*
 * Serializable bean for one canvas view row; AnalysisCanvasBoxService fills it from the box entity
 * and saves it back field by field.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * 分析画布的视界（基线或沙盘）
 */
public class AnalysisCanvasBox implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null or 0 means not yet saved; save then creates a row and writes the new id back here.
     */
    private Long id;
    private Long canvasId;
    private String name;
    /**
     * Holds a BoxType value: "0" for base, "1" for sandbox.
     */
    private String type;
    /**
     * Holds a BoxStatus value; only sandbox boxes have it changed by updateActivatedBox.
     */
    private String status;
    /**
     * Orders the boxes of a canvas. It defaults to 0, and getSeq hands out one more than the
     * current maximum.
     */
    private int seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "AnalysisCanvasBox{id=" + id + ", canvasId=" + canvasId + ", name=" + name + ", type=" + type
                + ", status=" + status + ", seq=" + seq + "}";
    }
}
