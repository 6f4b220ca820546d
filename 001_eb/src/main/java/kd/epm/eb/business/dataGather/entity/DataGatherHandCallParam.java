/*
 * Serializable parameters for a manually started data gathering run: the action id and the user
 * who started it.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;

/**
 * 手工发起数据采集时的参数：执行批次、发起人
 */
public class DataGatherHandCallParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long actionId;
    private Long userId;
    /**
     * Defaults to true, so a new instance counts as a manual call until setHandCall(false) is
     * called.
     */
    private boolean handCall = true;

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isHandCall() {
        return handCall;
    }

    public void setHandCall(boolean handCall) {
        this.handCall = handCall;
    }
}
