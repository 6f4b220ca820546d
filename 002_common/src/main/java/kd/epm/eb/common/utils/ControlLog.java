/*
 * A serializable record of one budget-control step, holding its type, a numeric result, tips and a
 * display message. It carries either a single detail or a titled map of named details. Every field
 * is a plain getter and setter pair, with no checks and no link between fields.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 预算控制过程的一条明细日志
 */
public class ControlLog implements Serializable {

    private static final long serialVersionUID = 1948316052219460301L;

    private String type;
    /**
     * result is an int whose values are given no meaning inside this class.
     */
    private int result;
    private String tips;
    private String showMessage;
    private CommonShowDetail detail;
    private boolean findParent;
    /**
     * lineCount starts at 1, so a log that never sets it still reports one line.
     */
    private int lineCount = 1;
    private String detailMapTitle;
    /**
     * The LinkedHashMap keeps named details in insertion order; it stays null until set and is
     * separate from the single detail.
     */
    private LinkedHashMap<String, CommonShowDetail> detailMap;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getShowMessage() {
        return showMessage;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public CommonShowDetail getDetail() {
        return detail;
    }

    public void setDetail(CommonShowDetail detail) {
        this.detail = detail;
    }

    public boolean isFindParent() {
        return findParent;
    }

    public void setFindParent(boolean findParent) {
        this.findParent = findParent;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public String getDetailMapTitle() {
        return detailMapTitle;
    }

    public void setDetailMapTitle(String detailMapTitle) {
        this.detailMapTitle = detailMapTitle;
    }

    public LinkedHashMap<String, CommonShowDetail> getDetailMap() {
        return detailMap;
    }

    public void setDetailMap(LinkedHashMap<String, CommonShowDetail> detailMap) {
        this.detailMap = detailMap;
    }
}
