/*
 * Carries two rule-calculation flags, both false by default. One flag also includes rules on
 * non-leaf members, and the other asks for the changed data to be returned. The caller sets them
 * before passing the option on.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 规则计算的选项
 */
public class OlapCalcOption implements Serializable {

    private static final long serialVersionUID = 5520398455137163521L;

    /** 计算非叶子成员上的规则 */
    private boolean calcNotLeafRule = false;
    /** 返回变化的数据 */
    private boolean returnChangeData = false;

    public boolean isCalcNotLeafRule() {
        return calcNotLeafRule;
    }

    public void setCalcNotLeafRule(boolean calcNotLeafRule) {
        this.calcNotLeafRule = calcNotLeafRule;
    }

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
