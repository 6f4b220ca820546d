/*
 * Bundles what a multidimensional service call needs: a fixed cube id, the OLAP data, the query
 * and a property bag. The cube id and the property object are set once at construction; olapData
 * and olapQuery stay null until their setters are called.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDOlapQuery;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * 多维服务请求
 */
public class KDOlapRequest implements IKDOlapRequest, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long cubeId;

    private IOlapData olapData;

    private IKDOlapQuery olapQuery;

    /**
     * Created empty for each request; callers fill it through getProperties() because it cannot be
     * replaced.
     */
    private final IKDProperties properties = new KDProperties();

    public KDOlapRequest(Long cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public Long getCubeId() {
        return cubeId;
    }

    @Override
    public IOlapData getOlapData() {
        return olapData;
    }

    public void setOlapData(IOlapData olapData) {
        this.olapData = olapData;
    }

    @Override
    public IKDOlapQuery getOlapQuery() {
        return olapQuery;
    }

    public void setOlapQuery(IKDOlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    @Override
    public IKDProperties getProperties() {
        return properties;
    }
}
