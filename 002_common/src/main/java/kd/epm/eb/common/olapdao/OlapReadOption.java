/*
 * Holds the flags a caller sets before reading multidimensional data. It is Serializable, so it
 * can travel with a read request. A fresh instance reads with null values excluded and the other
 * three options turned off.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 读取多维数据的选项
 */
public class OlapReadOption implements Serializable {

    private static final long serialVersionUID = 2019857321464812211L;

    /** 按维度组合去重读取 */
    private boolean useDistinct = false;
    /** 排除空值 */
    private boolean excludeNull = true;
    /** 排除动态计算结果 */
    private boolean excludeDynamicCalcResult = false;
    /** 排除空值和默认值 */
    private boolean excludeNullOrDefault = false;

    public boolean isUseDistinct() {
        return useDistinct;
    }

    public void setUseDistinct(boolean useDistinct) {
        this.useDistinct = useDistinct;
    }

    /**
     * Defaults to true, so a caller that wants null cells returned must set this to false
     * explicitly.
     */
    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }
}
