package kd.epm.eb.business.analyzeReport.execute;

import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;

/**
 * 维度组（指标）执行器
 */
public interface IDimGroupExecutor {

    /**
     * 计算指标的值
     */
    DimGroupResult execute(DimGroupExecContext context);

    /**
     * 登记指标要取的成员
     */
    void select(DatasetSelContext selContext);
}
