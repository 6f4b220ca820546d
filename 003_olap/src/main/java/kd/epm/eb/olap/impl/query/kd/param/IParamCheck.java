package kd.epm.eb.olap.impl.query.kd.param;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;

/**
 * 查询参数检查
 */
public interface IParamCheck {

    /** 请求可以查询时返回 true */
    boolean check(IKDOlapRequest request);
}
