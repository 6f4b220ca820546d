/*
 * Fetches general ledger balance rows for a data gathering run by delegating to
 * SyncLoadDataForGlService, logs how many rows came back and how long it took, and hands the
 * caller its own list.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 数据采集：取总账余额数据并组装为中间表行
 */
public class DataGatherGLDATAQueryService {

    private static final Log log = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    /**
     * Holder-class singleton: the instance is created on the first getInstance call, with thread
     * safety coming from class initialization.
     */
    private static class InnerClass {
        private static final DataGatherGLDATAQueryService instance = new DataGatherGLDATAQueryService();
    }

    public static DataGatherGLDATAQueryService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLDATAQueryService() {
    }

    public List<DataGatherMiddleTable> queryGLData(DataGatherExecuteScheme executeScheme, DataGatherCollectScheme collectScheme,
                                                   List<BalanceQueryParam> params, Map<Long, String> tableAccounts,
                                                   DataGatherHandCallParam handCallParam) {
        long start = System.currentTimeMillis();
        List<DataGatherMiddleTable> result = SyncLoadDataForGlService.getInstance()
                .doQueryGLDataAndAssembly(executeScheme, collectScheme, params, tableAccounts, handCallParam);
        DataGatherCommon.doLogWithTime(start, "queryGLData rows " + (result == null ? 0 : result.size()), log);
        // A null result becomes an empty list, so callers never see null; otherwise the rows are
        // copied into a fresh ArrayList, so adding or removing entries does not touch the
        // delegate's list.
        return result == null ? new ArrayList<>(0) : new ArrayList<>(result);
    }
}
