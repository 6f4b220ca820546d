/*
 * Gets an OLAP connection to a model's cube. The connection manager supplies the model's data
 * source, and ShrekOlapUtils derives the cube number from the model.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * EB 体系（一个体系一个 cube）的多维数据库操作
 */
public class EbShrekOlapServiceHelper {

    private EbShrekOlapServiceHelper() {
    }

    /** 体系 cube 的连接 */
    public static OlapConnection getConnection(Model model) {
        ConnectionManager manager = ConnectionManager.getInstance();
        return manager.openConnection(manager.getDataSource(model), ShrekOlapUtils.getCubeNumber(model));
    }
}
