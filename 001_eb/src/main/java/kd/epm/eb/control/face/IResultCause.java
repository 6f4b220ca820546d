/*
 * Links one control parameter to a cause kind and renders it as warning text through toWarnString.
 */
package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlCauseEnum;

/**
 * 超预算原因
 */
public interface IResultCause {

    void setControlParam(IControlParam controlParam);

    IControlParam getControlParam();

    void setCause(ControlCauseEnum cause);

    ControlCauseEnum getCause();

    String toWarnString();
}
