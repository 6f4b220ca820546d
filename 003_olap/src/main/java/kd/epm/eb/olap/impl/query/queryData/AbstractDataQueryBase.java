/*
 * Base for data queries that open OLAP connections from a parameter manager. The param config is
 * created from the manager on first use and then cached. openConnection resolves a dataset
 * parameter, then hands the config's schema, schema parameters and OlapConfig to
 * Driver.openConnection. Subclasses supply rule calculation, the MDX strategy, the result
 * converter and optimization.
 */
package kd.epm.eb.olap.impl.query.queryData;

import java.util.Map;

import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.Driver;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.kd.mdx.IMdxStrategy;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamConfig;
import kd.epm.eb.olap.impl.query.kd.param.ParamManager;
import kd.epm.eb.olap.impl.query.kd.rst.IKDOlapResult;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.impl.utils.PropertyUtils;

public abstract class AbstractDataQueryBase extends AbstractQueryBase {

    protected ParamManager paramManager = null;
    protected void setParamManager(ParamManager paramManager){
        this.paramManager = paramManager;
    }
    protected ParamManager getParamManager(){
        return this.paramManager;
    }

    private IParamConfig paramConfig = null;
    public IParamConfig getParamConfig() {
        // Created on the first call and reused, so the manager must be set before then; a later
        // setParamManager does not replace the cached config.
        if(paramConfig == null){
            paramConfig = createParamConfig();
        }
        return paramConfig;
    }
    protected IParamConfig createParamConfig(){
        return ParamConfig.get(this.getParamManager());
    }

    public AbstractDataQueryBase(QueryParameter parameter, IKDCube cube, IKDOlapRequest request, ParamManager paramManager){
        super(parameter, cube, request);
        this.paramManager = paramManager;
    }

    protected Connection openConnection() throws OlapException {
        // Passing no dataset id makes getDatasetParam fall back to the dataset id of the request's
        // query.
        return openConnection(null);
    }

    protected Connection openConnection(Long datasetId) throws OlapException {
        DatasetParameter datasetParam = this.getDatasetParam(datasetId, this.getCube(), this.getRequest());
        return Driver.openConnection(
                this.getParamConfig().getSchema(this.getParameter(), datasetParam),
                this.getParamConfig().getSchemaParam(this.getParameter(), datasetParam, this.getRequest()),
                this.getParamConfig().getSchemaConfig(this.getRequest()));
    }

    protected DatasetParameter getDatasetParam(Long datasetId, IKDCube cube, IKDOlapRequest request){
        Long _datasetId = datasetId;
        // Null and 0 both mean unspecified and are replaced by the query's dataset id.
        if(_datasetId == null || _datasetId == 0L){
            _datasetId = request.getOlapQuery().getDatasetId();
        }
        DatasetParameter parameter = new DatasetParameter(cube, _datasetId).builder(request);
        boolean ignDataset = PropertyUtils.isIgnDataset(request.getProperties());
        // When the request properties say to ignore the dataset, the dimensions used by the query
        // replace those built from the dataset.
        if(ignDataset){
            parameter.setDimension(request.getOlapQuery().getUseDimensions());
        }
        return parameter;
    }

    protected abstract void calcRule(Connection rootCon, Map<String, Connection> allConMap);
    protected abstract IMdxStrategy getMdxStrategy();
    protected abstract IKDOlapResult getResult();
    protected abstract void optimize();

}
