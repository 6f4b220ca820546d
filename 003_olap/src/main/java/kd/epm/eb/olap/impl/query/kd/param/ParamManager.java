/*
 * Wraps the property set used by a query; the no-argument constructor starts from a new
 * KDProperties.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * 查询参数管理：查询使用的属性（默认成员 DEF_MEMBER_NUM_维度编码、优化维度 OPTIMIZE_DIMENSION 等）
 */
public class ParamManager {

    private final IKDProperties properties;

    public ParamManager() {
        this(new KDProperties());
    }

    public ParamManager(IKDProperties properties) {
        this.properties = properties;
    }

    public IKDProperties getProperties() {
        return properties;
    }
}
