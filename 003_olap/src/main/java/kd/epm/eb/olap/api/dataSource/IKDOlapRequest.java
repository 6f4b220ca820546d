/*
 * One request to the multidimensional service, carrying a cube id, data to save or a query, and
 * properties.
 */
package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDOlapQuery;

/**
 * 多维服务请求：体系（模型）id、要保存的数据或查询，以及请求属性
 */
public interface IKDOlapRequest {

    Long getCubeId();

    IOlapData getOlapData();

    IKDOlapQuery getOlapQuery();

    IKDProperties getProperties();
}
