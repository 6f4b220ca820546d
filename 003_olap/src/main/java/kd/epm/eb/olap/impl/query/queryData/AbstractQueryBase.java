/*
 * Base for query steps that share one parameter set, cube and request, all fixed at construction;
 * subclasses reach them only through the getters.
 */
package kd.epm.eb.olap.impl.query.queryData;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/**
 * 多维查询的基类：查询参数、体系和请求
 */
public abstract class AbstractQueryBase {

    private final QueryParameter parameter;

    private final IKDCube cube;

    private final IKDOlapRequest request;

    public AbstractQueryBase(QueryParameter parameter, IKDCube cube, IKDOlapRequest request) {
        this.parameter = parameter;
        this.cube = cube;
        this.request = request;
    }

    public QueryParameter getParameter() {
        return parameter;
    }

    public IKDCube getCube() {
        return cube;
    }

    public IKDOlapRequest getRequest() {
        return request;
    }
}
