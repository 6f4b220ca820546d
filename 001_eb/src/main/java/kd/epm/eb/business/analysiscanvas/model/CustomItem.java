/*
 * Serializable bean for a canvas card as exchanged and stored: its id, type, a c object holding
 * card models under model keys, and a code and msg result. AnalysisService.toItem builds it from
 * stored JSON, and getVarService chooses a card service by the keys present in c.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 画布上的一个卡片：c 中按模型名（如 varModel、chartModel、predictModel、tableModel）保存卡片模型，
 * code 为 0 表示成功，msg 为错误信息
 */
public class CustomItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    /**
     * Keys are model keys from ModelHelper.getModelKey, and the values are the model objects that
     * ModelHelper reads and updates.
     */
    private JSONObject c;
    /**
     * An int defaulting to 0, so a new item counts as successful until a code is set.
     */
    private int code;
    private String msg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getC() {
        return c;
    }

    public void setC(JSONObject c) {
        this.c = c;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
