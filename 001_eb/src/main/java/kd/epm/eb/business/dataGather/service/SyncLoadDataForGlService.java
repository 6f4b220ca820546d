/*
 * Fetches general-ledger balances for several periods in parallel and turns them into middle-table
 * rows. doQueryGLDataAndAssembly splits each query's org ids into chunks of splitSize and submits
 * one pool task per chunk. Each task calls the gl BalanceService through invokeGLService and hands
 * the JSON result to the middle-table assembler. Results collect in a shared Vector and errors in
 * a shared set, and a latch sized by getThreadSizeAndSplitOrgs makes the caller wait for every
 * task before it returns or throws. The singleton's splitSize is read again from GlobalVar on each
 * getInstance call.
 */
package kd.epm.eb.business.dataGather.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

public final class SyncLoadDataForGlService {


    private static final Log LOG = LogFactory.getLog(DataGatherGLDATAQueryService.class);

    /**
     * Holder class: the JVM creates the singleton only when getInstance first touches this class,
     * and class initialization runs that creation once.
     */
    private static class InnerClass {
        private static SyncLoadDataForGlService instance = new SyncLoadDataForGlService();
    }

    public static SyncLoadDataForGlService getInstance() {
        // Refreshes the chunk size on every call, so a changed GlobalVar setting applies to the
        // next run without rebuilding the singleton.
        InnerClass.instance.splitSize = GlobalVar.splitSize.get();
        return InnerClass.instance;
    }

    private SyncLoadDataForGlService() {
    }

    private Integer splitSize = GlobalVar.splitSize.get();

    private ThreadPoolExecutor createThread() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // Core size is processors + 1 and maximum is processors * 2, for example 9 and 16 on 8
        // CPUs. Because the LinkedBlockingDeque has no bound, extra tasks wait in the queue
        // instead of starting threads beyond the core size.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(availableProcessors + 1,
                availableProcessors * 2,
                30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

        return poolExecutor;
    }

    /**
     * Returns null for a null or empty parameter list, otherwise the rows of all chunk tasks in
     * completion order. A stored task error is rethrown as KDBizException only after every task
     * has finished.
     */
    protected List<DataGatherMiddleTable> doQueryGLDataAndAssembly(DataGatherExecuteScheme excuteSchemeInfo,
                                                         DataGatherCollectScheme collectSchemeInfo,
                                                         List<BalanceQueryParam> balanceQueryParams,
                                                         Map<Long, String> tableAccounts,
                                                         DataGatherHandCallParam param) {
        if (balanceQueryParams == null || balanceQueryParams.size() == 0) {
            return null;
        }
        // Holds only periods that have an id and at least one org; its key set decides below which
        // parameters get tasks.
        Map<Long,List<long[]>> loopData=new LinkedHashMap<>(balanceQueryParams.size()*2);
        //会计年度+会计期间循环
        int threadSize = getThreadSizeAndSplitOrgs(balanceQueryParams, loopData);
        // A new pool is built for each run; with core timeout allowed, even core threads end after
        // 30 idle seconds.
        ThreadPoolExecutor poolExecutor = createThread();
        //允许核心线程数超时时退出
        poolExecutor.allowCoreThreadTimeOut(true);
        ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
        //运行任务
        CountDownLatch countDownLatch=new CountDownLatch(threadSize);
        // Vector is synchronized, so tasks can addAll concurrently. The latch count must equal the
        // number of tasks submitted below, or await would hang or return early.
        Vector<DataGatherMiddleTable> GlDataTableDatas = new Vector<>(DataGatherCommon.initSize);
        Set<String> errInfos=new HashSet<>(DataGatherCommon.initSize);
        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            long periodId = balanceQueryParam.getPeriodId();
            //拆分后的单位
            List<long []> longs = loopData.containsKey(periodId) ? splitArr(balanceQueryParam.getOrgIds()) : null;
            // Parameters that getThreadSizeAndSplitOrgs skipped get no task, which keeps the task
            // count equal to the latch count.
            if (longs == null) {
                continue;
            }
            for (long[] aLong : longs) {
                // Each chunk gets its own deep copy, so concurrent tasks never share one orgIds
                // array.
                BalanceQueryParam  deepCopyParam = (BalanceQueryParam)ObjectSerialUtil.deepCopy(balanceQueryParam);
                deepCopyParam.setOrgIds(aLong);
                es.execute(() -> {
                    try {
                        List<DataGatherMiddleTable> middleTables = invokeGLService(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param, deepCopyParam);
                        if (middleTables != null && middleTables.size() > 0) {
                            GlDataTableDatas.addAll(middleTables);
                        }
                    }catch (Exception e){
                        LOG.info("DataGather: doQueryGLDataAndAssembly_error!",e);
                        // Tasks never propagate exceptions; they store a message so the caller can
                        // fail after await.
                        errInfos.add(e.getMessage()+e.getCause()+e.getStackTrace());
                    }finally {
                        // Counted down in finally, so a failing task still releases the waiting
                        // caller.
                        countDownLatch.countDown();
                    }

                });
            }

        }
        try {
            // Blocks until every submitted chunk task has finished.
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOG.info("DataGather: doQueryGLDataAndAssembly_interrupted!",e);
            throw new KDBizException(e,new ErrorCode("", e.getMessage()));
        }
        if(errInfos.size()>0){
            // Only one stored message is reported, and which one depends on HashSet iteration
            // order.
            throw new KDBizException(errInfos.iterator().next());
        }
        return GlDataTableDatas;

    }

    /**
     * Example: two parameters with 5 and 3 orgs and splitSize 2 give 3 + 2 = 5 tasks.
     */
    private int getThreadSizeAndSplitOrgs(List<BalanceQueryParam> balanceQueryParams, Map<Long, List<long[]>> loopData) {
        int threadSize = 0;
        for (BalanceQueryParam balanceQueryParam : balanceQueryParams) {
            Long periodId = balanceQueryParam.getPeriodId();
            if (IDUtils.isNull(periodId)) {
                continue;
            }
            long[] orgIds = balanceQueryParam.getOrgIds();
            if(orgIds==null || orgIds.length==0){
                continue;
            }
            List<long[]> splitArr = splitArr(orgIds);
            loopData.put(periodId, splitArr);
            threadSize = threadSize + splitArr.size();
        }
        return threadSize;
    }

    private List<DataGatherMiddleTable> invokeGLService(DataGatherExecuteScheme excuteSchemeInfo,
                                                          DataGatherCollectScheme collectSchemeInfo,
                                                          Map<Long, String> tableAccounts,
                                                          DataGatherHandCallParam param,
                                                          BalanceQueryParam  deepCopyParam){
        // The period text looked up here appears only in log lines.
        long periodId = deepCopyParam.getPeriodId();
        String logEbPeriod = collectSchemeInfo.getGlGather().getEbGLYearPeriodMap().get(periodId);
        List<Map<String, Object>> gldatas=null;
        DataGatherCommon.doLogWithTime(0L,"invokeGLService: " + logEbPeriod,LOG);
        try {
            // Calls fi/gl BalanceService.getBalance with the parameter's string form and expects a
            // JSON string back, which is cast to a list of row maps.
            Object service = DispatchServiceHelper.invokeBizService("fi",
                    "gl", "BalanceService", "getBalance",
                    new Object[]{deepCopyParam.toString()});
            String result = (String) service;
            // A null result leaves gldatas null, and it is passed on to assemblyData as is.
            if(result!=null){
                gldatas = (List<Map<String, Object>>) JSONUtils.cast(result, List.class);
            }
        } catch (KDBizException | IOException e) {
            DataGatherCommon.doLogWithTime(0L,"invokeGLService err: " + e.getMessage(),LOG);
            // Wraps the failure with a localized sync-failed message followed by the original
            // message.
            throw new KDBizException(StringUtils.join(new String[]{
                    ResManager.loadKDString("同步总账科目余额表数据失败，请稍后再试。","DataGatherGLDATAQueryService_1","epm-eb-business"
                            ),
                    e.getMessage()}));
        }
        DataGatherCommon.doLogWithTime(0L,"invokeGLService: " + logEbPeriod + " GlDataCounts:" +
                (gldatas == null ? "null" : gldatas.size() + ""),LOG);
        return DataGatherGLMiddleTableService.getInstance().assemblyData(excuteSchemeInfo, collectSchemeInfo, gldatas, tableAccounts, deepCopyParam,param);
    }

    private List<long[]> splitArr(long[] orgIds) {
        if (orgIds == null || orgIds.length == 0) {
            return new ArrayList<>(0);
        }
        int length = orgIds.length;
        // The chunk count is the ceiling of length / splitSize: 5 orgs with splitSize 2 give size
        // 2, then 3 because of the remainder.
        int size = length / splitSize;
        size = (length % splitSize == 0) ? size  : size + 1;
        List<long[]> results = new ArrayList<>(size * 2 + 1);
        int subArrInitLen = splitSize * 2 + 1;
        List<Long> tmpList = new ArrayList<>(subArrInitLen);
        int index = 0;
        while (index < length) {
            Long next = orgIds[index++];
            tmpList.add(next);
            // A chunk closes when full or when the last id is read, so [a,b,c,d,e] with splitSize
            // 2 yields [a,b], [c,d], [e] in input order.
            if (tmpList.size() == splitSize || index >= length) {
                long[] longs = new long[tmpList.size()];
                int idx = 0;
                for (long tmpTransId : tmpList) {
                    longs[idx++] = tmpTransId;
                }
                results.add(longs);
                tmpList.clear();
            }
        }
        return results;
    }
}
