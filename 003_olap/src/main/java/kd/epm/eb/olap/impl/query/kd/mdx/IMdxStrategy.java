/*
 * Contract for building MDX query text from a request and its dataset parameters.
 */
package kd.epm.eb.olap.impl.query.kd.mdx;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;

/**
 * 由查询请求生成MDX查询语句的策略
 */
public interface IMdxStrategy {

    String getMdx(IKDOlapRequest request, DatasetParameter datasetParameter);
}
