/*
 * Holds the subtotal settings of a template configuration page: a flag for whether row subtotals
 * are shown, false by default, plus a list of per-dimension SubTotalConfig entries that starts
 * empty. Both are plain serializable state with no validation or cross-checks.
 */
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @ Description 模板配置页面的小计配置信息
 */
public class ApplyTemplateSubTotal implements Serializable {
    /** 是否展示行小计,展示行小计则设为true，默认为false */
    private boolean showSubTotal;

    /** 小计配置信息 */
    private List<SubTotalConfig> subTotalConfigs = new ArrayList<>(16);

    public boolean isShowSubTotal() {
        return showSubTotal;
    }

    public void setShowSubTotal(boolean showSubTotal) {
        this.showSubTotal = showSubTotal;
    }

    public List<SubTotalConfig> getSubTotalConfigs() {
        return subTotalConfigs;
    }

    public void setSubTotalConfigs(List<SubTotalConfig> subTotalConfigs) {
        this.subTotalConfigs = subTotalConfigs;
    }
}
