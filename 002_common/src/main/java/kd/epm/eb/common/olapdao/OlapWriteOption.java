/*
 * Carries the flags for one write of multidimensional data and is Serializable so it can travel
 * with a save request; by default a write does not accumulate, has the data lock flag on and
 * leaves non-aggregated data off.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 写入多维数据的选项
 */
public class OlapWriteOption implements Serializable {

    private static final long serialVersionUID = -4125690385431727784L;

    /** 增量写入（在原值上累加） */
    private boolean increment = false;
    /** 写入前校验数据锁定 */
    private boolean validDataLock = true;
    /** 保存非汇总数据（非叶子也写入） */
    private boolean saveUnAggData = false;

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    /**
     * The only flag that defaults to true; the other two start as false.
     */
    public boolean isValidDataLock() {
        return validDataLock;
    }

    public void setValidDataLock(boolean validDataLock) {
        this.validDataLock = validDataLock;
    }

    public boolean isSaveUnAggData() {
        return saveUnAggData;
    }

    public void setSaveUnAggData(boolean saveUnAggData) {
        this.saveUnAggData = saveUnAggData;
    }
}
