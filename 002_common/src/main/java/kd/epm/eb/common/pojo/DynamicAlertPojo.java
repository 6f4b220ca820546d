/*
 * Serializable bean holding the three strings of a dynamic alert: title, operation type and
 * message, all null until set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 动态提示框内容
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = -4406271098825310361L;

    private String titleString;
    private String operationTypeString;
    private String messageString;

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }
}
