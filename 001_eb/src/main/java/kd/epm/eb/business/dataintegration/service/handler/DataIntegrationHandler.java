/*
 * Holds what every integration handler shares: the scheme, the model cache helper and the main log
 * id, all set through setters before init. init resolves member filters, member maps and the
 * merged dim map, and resets the per-run counters and the detail log buffer. Batch counts build up
 * in the IntegrationCusContext through selDataCountInfo and are written to the main log by
 * afterSaveData, finish or handleLog. Detail log entries are buffered, capped per run, and saved
 * on each of those three calls. Subclasses supply reading, conversion and saving, and can override
 * getFieldValue for rows that are not maps.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.IntegrationDimMapGroup;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.easupgrade.utils.IntegrationLogHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 集成/抽取执行器的基类。DataIntegrationStart 按 init -> (readData, convertData, selDataCountInfo, saveData,
 * afterSaveData)* -> finish 的顺序调用；出错时调用 handleLog。
 * 主日志在 eb_integration_log，逐行的明细日志写入 eb_integration_logdetail。
 */
public abstract class DataIntegrationHandler {

    /**
     * The logger is created for the runtime subclass, so messages carry the concrete handler's
     * name.
     */
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * 明细日志的实体
     */
    public static final String DETAIL_LOG_ENTITY = "eb_integration_logdetail";

    /**
     * 明细日志最多保留的条数（每次执行每个方案）
     */
    protected static final int MAX_DETAIL_LOG = 5000;

    /**
     * 是否把映射成功的数据也记录到明细日志
     */
    protected boolean logAllMapData = Boolean.getBoolean("epm.dataintegration.logall");

    private AbstractDataIntegration dataIntegration;

    private IModelCacheHelper modelCacheHelper;

    private Long mainLogId;

    private Map<String, List<Member>> memberFilters;

    private Map<Long, MemberMapPPO> memberMap;

    private Map<String, DataIntegrationDimMap> dimMap;

    /**
     * Buffered detail log rows waiting to be saved. The buffer is emptied by flushDetailLog and by
     * init.
     */
    private final List<DynamicObject> detailLogs = new ArrayList<>(16);

    /**
     * Counts every entry accepted since init. Flushing does not reset it, so MAX_DETAIL_LOG caps a
     * whole run, not a single batch.
     */
    private int detailLogCount = 0;

    /**
     * Running total of source rows over all batches, added to by selDataCountInfo and reset by
     * init.
     */
    private int totalSourceCount = 0;

    public void setDataIntegration(AbstractDataIntegration dataIntegration) {
        this.dataIntegration = dataIntegration;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public void setMainLogId(Long mainLogId) {
        this.mainLogId = mainLogId;
    }

    /**
     * 初始化：解析方案的成员范围、成员映射和维度映射，标记日志为取数中
     */
    public IntegrationCusContext init(IntegrationContext globalContext) {
        // Without a scheme, init fails before any log status changes.
        if (dataIntegration == null) {
            throw new KDBizException(ResManager.loadKDString("集成方案为空。", "DataIntegrationHandler_1", "epm-eb-business"));
        }
        // Member filters need the model cache helper and global context, so setModelCacheHelper
        // has to be called before init.
        memberFilters = EASDataIntegrationUtil.parserMemberFilter(dataIntegration, getModelCacheHelper(), globalContext);
        memberMap = EASDataIntegrationUtil.loadRefMemberMap(dataIntegration);
        dimMap = new HashMap<>(16);
        List<IntegrationDimMapGroup> groups = dataIntegration.getDimMapGroups();
        if (groups != null) {
            for (IntegrationDimMapGroup group : groups) {
                for (Map.Entry<String, DataIntegrationDimMap> entry : group.getMemberMapsMap().entrySet()) {
                    // When two groups map the same target dimension, the first group's mapping is
                    // kept. If groups A and B both map Entity, A's mapping wins.
                    dimMap.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
        // The counters and buffer are reset so that a reused handler does not carry counts or
        // detail rows into a new run.
        detailLogs.clear();
        detailLogCount = 0;
        totalSourceCount = 0;
        IntegrationLogHelper.markLogStatus(mainLogId, IntegrationExecStatus.ING);
        // A plain context is returned; subclasses wrap it in their own context type.
        return new IntegrationCusContext();
    }

    /**
     * 读取一批源数据放入 cusContext.sourceRowData
     *
     * @return 是否已读完
     */
    public abstract boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext);

    /**
     * 源数据转换为目标数据放入 cusContext.targetRowData
     */
    public abstract void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext);

    /**
     * 写入目标
     */
    public abstract void saveData(IntegrationContext globalContext, IntegrationCusContext cusContext);

    /**
     * 统计本批的源数据与成功数
     */
    @SuppressWarnings("rawtypes")
    public void selDataCountInfo(IntegrationCusContext cusContext) {
        List source = cusContext.getSourceRowData();
        List target = cusContext.getTargetRowData();
        // A null source or target list counts as zero rows.
        int sourceCount = source == null ? 0 : source.size();
        totalSourceCount += sourceCount;
        // A divisor of zero or below is treated as 1.
        int div = cusContext.getSourceDataCountDiv() <= 0 ? 1 : cusContext.getSourceDataCountDiv();
        int targetRows = target == null ? 0 : target.size() / div;
        // Successes cannot exceed the source rows, and the rest of the batch counts as failed.
        // With 100 source rows, 250 cells and divisor 3, 250/3 = 83 gives 83 successes and 17
        // failures. With 10 rows and 15 cells at divisor 1, all 10 succeed.
        int success = Math.min(sourceCount, targetRows);
        cusContext.setSuccessCnt(cusContext.getSuccessCnt() + success);
        cusContext.setFailCnt(cusContext.getFailCnt() + (sourceCount - success));
        // synCount grows only when the context asks for it. finish reports synCount as the total,
        // so without this flag the total is whatever was set elsewhere.
        if (cusContext.isCalculateSynCount()) {
            cusContext.setSynCount(cusContext.getSynCount() + sourceCount);
        }
    }

    /**
     * 每批保存后刷新主日志的数量并写出明细日志
     */
    public void afterSaveData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Detail rows are saved before the main log counts are updated, so both reflect the same
        // batch.
        flushDetailLog();
        IntegrationLogHelper.updateLogInfo(mainLogId,
                new String[]{"fisynccount", "fsuccesscount", "ffailcount"},
                new Object[]{(long) cusContext.getSynCount(), (long) cusContext.getSuccessCnt(), (long) cusContext.getFailCnt()});
    }

    /**
     * 结束：按失败数决定状态，写总数
     */
    public void finish(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        flushDetailLog();
        // With no context, the log is only marked successful and no counts are written.
        if (cusContext == null) {
            IntegrationLogHelper.markLogStatus(mainLogId, IntegrationExecStatus.SUSS);
            return;
        }
        int total = cusContext.getSynCount();
        String info = ResManager.loadResFormat("共%1条，成功%2条，失败%3条。", "DataIntegrationHandler_2", "epm-eb-business",
                total, cusContext.getSuccessCnt(), cusContext.getFailCnt());
        // The run is FAIL only when there were rows, none succeeded and at least one failed. Fifty
        // rows with 0 successes give FAIL, while 1 success and 49 failures give SUSS.
        IntegrationExecStatus status = cusContext.getFailCnt() > 0 && cusContext.getSuccessCnt() == 0 && total > 0
                ? IntegrationExecStatus.FAIL : IntegrationExecStatus.SUSS;
        IntegrationLogHelper.updateLogInfo(mainLogId,
                new String[]{"fisynccount", "fsuccesscount", "ffailcount", "finfo", "fstatus", "fmodifydatefield"},
                new Object[]{(long) total, (long) cusContext.getSuccessCnt(), (long) cusContext.getFailCnt(), cut(info, 2000),
                        status.getVal(), TimeServiceHelper.now()});
    }

    /**
     * 出错后的日志处理：写出已收集的明细日志和当前数量
     */
    public void handleLog(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        // Buffered detail rows are saved even after an error. Counts are written only when a
        // context exists.
        flushDetailLog();
        if (cusContext != null) {
            IntegrationLogHelper.updateLogInfo(mainLogId,
                    new String[]{"fisynccount", "fsuccesscount", "ffailcount"},
                    new Object[]{(long) cusContext.getSynCount(), (long) cusContext.getSuccessCnt(), (long) cusContext.getFailCnt()});
        }
    }

    protected IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    protected AbstractDataIntegration getDataIntegration() {
        return dataIntegration;
    }

    protected Long getModelId() {
        // The scheme's own model id is used when it is present and non-zero. Otherwise the cache
        // helper's model id is used, or null when no helper is set.
        if (dataIntegration != null && dataIntegration.getModelid() != null && dataIntegration.getModelid() != 0L) {
            return dataIntegration.getModelid();
        }
        return modelCacheHelper == null ? null : modelCacheHelper.getModelobj().getId();
    }

    protected Map<String, List<Member>> getMemberFilters() {
        // Like the two getters below, this creates an empty mutable map on first use, so callers
        // never receive null, even before init.
        if (memberFilters == null) {
            memberFilters = new HashMap<>(16);
        }
        return memberFilters;
    }

    protected Long getMainLogId() {
        return mainLogId;
    }

    /**
     * 成员映射方案，key 为 eb_integration_map 的 id
     */
    protected Map<Long, MemberMapPPO> getMemberMap() {
        if (memberMap == null) {
            memberMap = new HashMap<>(16);
        }
        return memberMap;
    }

    /**
     * 维度映射，key 为目标维度/字段
     */
    protected Map<String, DataIntegrationDimMap> getDimMap() {
        if (dimMap == null) {
            dimMap = new HashMap<>(16);
        }
        return dimMap;
    }

    protected int getTotalSourceCount() {
        return totalSourceCount;
    }

    /**
     * 取一行数据中某个来源字段的值。field 可以是多个候选字段（逗号分隔），取第一个非空值。
     *
     * @return (实际取值的字段, 值)，值为空时抛出异常
     */
    protected Pair<String, String> getFieldValueNotNull(Object row, IntegrationCusContext cusContext, String field) {
        Pair<String, String> pair = getFieldValue(row, cusContext, field);
        // Whitespace-only counts as empty. The message names the whole candidate string, not only
        // the first field.
        if (pair.p2 == null || pair.p2.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("字段%1的值为空。", "DataIntegrationHandler_3", "epm-eb-business", field));
        }
        return pair;
    }

    /**
     * 取值，默认按 Map 行读取：字段名原样、加 f 前缀、大小写不敏感
     */
    protected Pair<String, String> getFieldValue(Object row, IntegrationCusContext cusContext, String field) {
        if (field == null) {
            return new Pair<>(null, null);
        }
        String[] fields = field.split(",");
        // Rows that are not maps always fall through to a null value here, which is why subclasses
        // with list rows override this method.
        if (row instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) row;
            for (String f : fields) {
                String key = f.trim();
                // Each candidate is looked up as given, then lowercase, then uppercase, and the
                // same again with an "f" prefix. For example, "org" finds a column stored as
                // "forg". A blank value moves on to the next candidate.
                Object v = readMap(map, key);
                if (v == null) {
                    v = readMap(map, "f" + key);
                }
                if (v != null && !v.toString().trim().isEmpty()) {
                    return new Pair<>(key, v.toString());
                }
            }
        }
        return new Pair<>(fields[0].trim(), null);
    }

    private static Object readMap(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) {
            v = map.get(key.toLowerCase());
        }
        if (v == null) {
            v = map.get(key.toUpperCase());
        }
        return v;
    }

    protected void addDetailLog(String msg, Object row, IntegrationCusContext cusContext) {
        addDetailLog(msg, row, null, cusContext);
    }

    protected void addDetailLog(String msg, Object row, List<?> cells, IntegrationCusContext cusContext) {
        // Once MAX_DETAIL_LOG entries have been accepted since init, further entries are dropped
        // without notice.
        if (detailLogCount >= MAX_DETAIL_LOG) {
            return;
        }
        detailLogCount++;
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL_LOG_ENTITY);
        detail.set("id", GlobalIdUtil.genGlobalLongId());
        detail.set("mainlogid", mainLogId);
        detail.set("integration", dataIntegration == null ? null : dataIntegration.getId());
        // A null message marks the entry as a success. Any message marks it as a failure.
        detail.set("success", msg == null);
        detail.set("message", cut(msg, 2000));
        // The row is serialized with fastjson and the cells with String.valueOf joined by ";".
        // Both are cut to 4000 characters.
        detail.set("rowdata", cut(row == null ? null : JSON.toJSONString(row), 4000));
        detail.set("targetdata", cut(cells == null ? null : cellsToString(cells), 4000));
        detail.set("createtime", TimeServiceHelper.now());
        detailLogs.add(detail);
    }

    private static String cellsToString(List<?> cells) {
        List<String> list = new ArrayList<>(cells.size());
        for (Object c : cells) {
            list.add(String.valueOf(c));
        }
        return String.join(";", list);
    }

    protected void flushDetailLog() {
        if (!detailLogs.isEmpty()) {
            // All buffered rows are saved in one call. If the save throws, the buffer is not
            // cleared.
            SaveServiceHelper.save(detailLogs.toArray(new DynamicObject[0]));
            detailLogs.clear();
        }
    }

    protected static String cut(String s, int len) {
        // A null string, or one within the limit, is returned unchanged. A 2500-character message
        // with a limit of 2000 keeps its first 2000 characters.
        if (s == null || s.length() <= len) {
            return s;
        }
        return s.substring(0, len);
    }

    protected static <T> List<T> emptyIfNull(List<T> list) {
        // A null list becomes the shared immutable empty list, so callers must not add to the
        // result.
        return list == null ? Collections.<T>emptyList() : list;
    }
}
