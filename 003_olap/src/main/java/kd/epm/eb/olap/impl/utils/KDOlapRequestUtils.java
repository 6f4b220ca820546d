/*
 * Builds a request for a model that carries either data to save or a query; each factory sets just
 * one of the two, and the other keeps the request's default.
 */
package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDOlapQuery;
import kd.epm.eb.olap.impl.dataSource.KDOlapRequest;

/**
 * 多维服务请求的构造
 */
public class KDOlapRequestUtils {

    private KDOlapRequestUtils() {
    }

    /** 保存请求 */
    public static IKDOlapRequest of(Long modelId, IOlapData olapData) {
        KDOlapRequest request = new KDOlapRequest(modelId);
        request.setOlapData(olapData);
        return request;
    }

    /** 查询请求 */
    public static IKDOlapRequest of(Long modelId, IKDOlapQuery olapQuery) {
        KDOlapRequest request = new KDOlapRequest(modelId);
        request.setOlapQuery(olapQuery);
        return request;
    }
}
