/*
 * Contract for a multidimensional data service: query returns the cells a request asks for, and
 * save writes the request's data.
 */
package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 多维数据服务：按请求查询单元格、保存单元格
 */
public interface IOlapServiceCaller {

    List<IKDCell> query(IKDOlapRequest request);

    void save(IKDOlapRequest request);
}
