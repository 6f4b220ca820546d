/*
 * Declares the configuration a data query reads: the schema stream, schema parameter map and
 * OlapConfig that are passed together to open an OLAP connection. It also exposes the request
 * properties, a parameter check object, single parameter lookups and flags for optimized
 * dimensions and entity.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.io.InputStream;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public interface IParamConfig {

	public InputStream getSchema(QueryParameter para, DatasetParameter dp);
	public Map getSchemaParam(QueryParameter para, DatasetParameter dp, IKDOlapRequest request);
	public Map getSchemaParams();
	public OlapConfig getSchemaConfig(IKDOlapRequest request);

	public IParamCheck getCheck();
	public IKDProperties getProperties();

	public String getParamValue(String key);

	public boolean hasOptimizeDimension(String key);
	public boolean hasOptimizeDimensionBySN(String key);
	public boolean hasOptimizeEntity();

}
