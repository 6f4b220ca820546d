/*
 * Reads and updates records of the eb_integration_log entity. The writers load one record by id,
 * map each table-style column name to a property with toProp, and save the record. The readers
 * query the fields in selectFields, ordered by creation time, and copy each row into an
 * EbIntegrationLog with toPojo. allInsDone uses getLogPjByAction to tell whether every log of one
 * execution has left the waiting and running states.
 */
package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.orm.EbIntegrationLog;

/**
 * 集成日志（eb_integration_log）的读写工具。
 * 列名按表 t_eb_integration_log 的写法（fid、factionid、fdeletedatainfo...）传入，去掉前缀 f 即为实体属性名。
 */
public class IntegrationLogHelper {

    private static final Log log = LogFactory.getLog(IntegrationLogHelper.class);

    private static final String ENTITY = EbIntegrationLog.eb_integration_log;

    private IntegrationLogHelper() {
    }

    /**
     * 列名 -> 实体属性名
     */
    private static String toProp(String col) {
        if (col == null) {
            return null;
        }
        String c = col.trim().toLowerCase();
        // The scheme reference is the one column whose property name is not simply the column name
        // without its leading f.
        if ("fintegrationid".equals(c)) {
            return "integration";
        }
        // Otherwise the leading f is dropped: fstatus becomes status and fmodifydatefield becomes
        // modifydatefield; a bare "f", or a name without a leading f, is kept as it is.
        if (c.startsWith("f") && c.length() > 1) {
            return c.substring(1);
        }
        return c;
    }

    /**
     * 修改日志状态，结束状态同时记录修改时间
     */
    public static void markLogStatus(Long logId, IntegrationExecStatus status) {
        if (logId == null || status == null) {
            return;
        }
        // The status value and the current time are written in a single load-and-save through
        // updateLogInfo.
        updateLogInfo(logId, new String[]{"fstatus", "fmodifydatefield"}, new Object[]{status.getVal(), TimeServiceHelper.now()});
    }

    /**
     * 更新日志的指定列
     */
    public static void updateLogInfo(Long logId, String[] cols, Object[] vals) {
        if (logId == null || cols == null || vals == null) {
            return;
        }
        DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        if (logObj == null) {
            log.warn("integration log not found: {}", logId);
            return;
        }
        // Pairs are applied up to the length of the shorter array, so extra columns or extra
        // values are ignored; the whole record is then saved at once.
        for (int i = 0; i < cols.length && i < vals.length; i++) {
            logObj.set(toProp(cols[i]), vals[i]);
        }
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * 取方案指定状态下最早的一条日志
     */
    public static EbIntegrationLog getFirstLogPj(Long schemeId, IntegrationExecStatus status, String... cols) {
        // A null status filters on the scheme only, so the earliest log in any status is returned.
        QFilter filter = new QFilter("integration", "=", schemeId);
        if (status != null) {
            filter.and("status", "=", status.getVal());
        }
        // Ascending creation time with a limit of one row gives the earliest matching log.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, selectFields(), filter.toArray(), "createdatefield asc", 1);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return toPojo(rows.get(0));
    }

    /**
     * 同一次执行（actionId）的全部日志
     */
    public static List<EbIntegrationLog> getLogPjByAction(Long actionId) {
        List<EbIntegrationLog> result = new ArrayList<>(16);
        // A null id returns an empty list without running a query.
        if (actionId == null) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, selectFields(),
                new QFilter("actionid", "=", actionId).toArray(), "createdatefield asc");
        for (DynamicObject row : rows) {
            result.add(toPojo(row));
        }
        return result;
    }

    /**
     * 同一次执行的所有方案是否都已结束（既不在准备中，也不在取数中）
     */
    public static boolean allInsDone(Long actionId) {
        // An action with no logs, including a null id, counts as done; any log still in WAIT or
        // ING makes the result false.
        for (EbIntegrationLog logPj : getLogPjByAction(actionId)) {
            String status = logPj.getStatusStr();
            if (IntegrationExecStatus.WAIT.getVal().equals(status) || IntegrationExecStatus.ING.getVal().equals(status)) {
                return false;
            }
        }
        return true;
    }

    private static String selectFields() {
        // These names must match the ones toPojo reads, because each field is read by name.
        return "id,integration,actionid,status,scope,info,deletedatainfo,isynccount,successcount,failcount,createrfield,createdatefield";
    }

    private static EbIntegrationLog toPojo(DynamicObject row) {
        EbIntegrationLog pj = new EbIntegrationLog();
        pj.setIdLong(row.getLong("id"));
        pj.setIntegrationidLong(row.getLong("integration"));
        pj.setActionIdLong(row.getLong("actionid"));
        pj.setStatusStr(row.getString("status"));
        pj.setScopeString(row.getString("scope"));
        pj.setInfoString(row.getString("info"));
        pj.setDeletedatainfoString(row.getString("deletedatainfo"));
        pj.setIsynccountLong(row.getLong("isynccount"));
        pj.setSuccesscountLong(row.getLong("successcount"));
        pj.setFailcountLong(row.getLong("failcount"));
        pj.setCreaterfieldLong(row.getLong("createrfield"));
        // The creation time is copied as epoch milliseconds only when the value is a Date;
        // otherwise it is left unset.
        Object date = row.get("createdatefield");
        if (date instanceof Date) {
            pj.setCreatedatefieldLong(((Date) date).getTime());
        }
        return pj;
    }
}
