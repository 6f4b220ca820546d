/*
 * Serializable bean for one card's stored data in a view, read and written by
 * AnalysisCanvasBoxDataService.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * 视界中一个卡片保存的数据（卡片模型的JSON）
 */
public class AnalysisCanvasBoxData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null or 0 makes save look up an existing row by box and card before creating one.
     */
    private Long id;
    private Long boxId;
    /**
     * Card id; it is the key of the map that querySandboxData returns.
     */
    private String itemId;
    /**
     * The card serialised as CustomItem JSON; AnalysisService.toItem parses it back.
     */
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
