/*
 * Collects budget control trace output and stores it. Text lines go either into a LogStats buffer
 * with a timestamp, or straight to the platform log prefixed with the calling epm.eb frame.
 * Structured ControlLog entries are added to the same LogStats only when it asks for detail
 * logging. finishInfo and saveDetailLog pass the buffered data to the thread pool; saveDetailLog
 * writes it as gzip-compressed JSON inside its own transaction and purges expired rows at most
 * once every three days. The remaining getters read switches and limits from log sign groups and
 * fall back to fixed defaults on any failure.
 */
package kd.epm.eb.control.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

import org.jetbrains.annotations.NotNull;

public class BgControlLogUtils {
    private static final Log log = LogFactory.getLog(BgControlLogUtils.class);

    /**
     * Cache key that holds the time of the last purge of old control logs; deleteHistoryLog uses
     * it to throttle purges.
     */
    public static final String DELETE_HISTORY_LOG = "DELETE_HISTORY_LOG";

    /**
     * Only the first stack frame whose class name contains "epm.eb" and is not this utility is
     * prefixed, on its own line, so the message points at the business caller rather than at these
     * helpers; when no frame matches, the message is logged without a prefix.
     */
    public static void info(Log log, boolean isLog, String logInfo) {
        if(isLog) {
            StringBuilder stack = new StringBuilder();
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if(stackTrace != null && stackTrace.length > 2) {
                for(int i = 0; i < stackTrace.length; i++) {
                    if(stackTrace[i].getClassName().indexOf("epm.eb") != -1 && stackTrace[i].getClassName().indexOf("BgControlLogUtils") == -1) {
                        stack.append(String.format("%s.%s(%s:%s)%s", stackTrace[i].getClassName(), stackTrace[i].getMethodName(), stackTrace[i].getFileName(), stackTrace[i].getLineNumber(), "\r\n"));
                        break;
                    }
                }
            }
            log.info(stack + logInfo);
        }
    }

    public static void info(LogStats stats, boolean isLog, String logInfo) {
        if(isLog) {
            // Buffered lines get a yyyy-MM-dd HH:mm:ss.SSS timestamp; without a buffer, the text
            // goes to this class's logger through the stack-aware overload.
            if(stats != null && stats.getLogs() != null) {
                stats.getLogs().add(getCurrTime() + " " + logInfo);
            } else {
                info(log, isLog, logInfo);
            }
        }
    }

    /**
     * Routes like info, but calls the supplier only when isLog is true, so the message string is
     * not built when logging is off.
     */
    public static void infoThread(LogStats stats, boolean isLog, Supplier<String> supplier) {
        if(isLog) {
            if(stats != null && stats.getLogs() != null) {
                stats.getLogs().add(getCurrTime() + " " + supplier.get());
            } else {
                info(log, isLog, supplier.get());
            }
        }
    }

    /**
     * 增加明显的日志记录
     * @param stats
     * @param logType 不能为空
     * @param result
     * @param tips
     * @param showMessage
     * @param detail
     * @param isFindParent
     */
    public static void addDetail(@NotNull LogStats stats,@NotNull ControlLogTypeEnum logType,int result,String tips,String showMessage,CommonShowDetail detail,boolean isFindParent) {
        // Uses a line count of one.
        addDetail(stats,logType,result,tips,showMessage,detail,isFindParent,1);
    }

    public static void addDetail(@NotNull LogStats stats,@NotNull ControlLogTypeEnum logType,int result,String tips,String showMessage,CommonShowDetail detail,boolean isFindParent,int lineCount) {
        // Nothing is recorded unless LogStats reports that detail logging is needed and a type is
        // given; a line count of 0 becomes 1, and other values, including negatives, are kept as
        // passed.
        if(LogStats.isNeedDetailLog(stats) && logType != null) {
            if(lineCount == 0) lineCount = 1;
            ControlLog log = new ControlLog();
            log.setType(logType.getNumber());
            log.setResult(result);
            log.setTips(tips);
            log.setShowMessage(showMessage);
            log.setDetail(detail);
            log.setFindParent(isFindParent);
            log.setLineCount(lineCount);
            stats.getControllogs().add(log);
        }else return;
    }

    /**
     * Stores a titled map of details instead of a single detail; lineCount is kept as given,
     * without the 0-to-1 change, and the find-parent flag keeps ControlLog's default.
     */
    public static void addDetail(@NotNull LogStats stats,@NotNull ControlLogTypeEnum logType,int result,String tips,String showMessage,String detailMapTitle,LinkedHashMap<String,CommonShowDetail> detailMap,int lineCount) {
        if(LogStats.isNeedDetailLog(stats) && logType != null) {
            ControlLog log = new ControlLog();
            log.setType(logType.getNumber());
            log.setResult(result);
            log.setTips(tips);
            log.setShowMessage(showMessage);
            log.setDetailMapTitle(detailMapTitle);
            log.setDetailMap(detailMap);
            log.setLineCount(lineCount);
            stats.getControllogs().add(log);
        }else return;
    }

    public static String getBizRegName(String entityNumber, String number, String type) {
        // A missing entity or number gives ""; otherwise the name is looked up in
        // eb_bgcontrolbizreg, filtered by type only when one is given, and the number itself is
        // returned when no record matches.
        if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(number)) {
            return "";
        }
        QFilter qf = new QFilter("fieldtable", "=", entityNumber);
        qf.and("number", "=", number);
        if(type != null) {
            qf.and("type", "=", type);
        }

        DynamicObject obj = QueryServiceHelper.queryOne("eb_bgcontrolbizreg", "name", qf.toArray());
        return obj == null ? number : obj.getString("name");
    }

    public static void finishInfo(LogStats stats, Log log) {
        if(stats == null || stats.getLogs() == null || stats.getLogs().isEmpty() || log == null) {
            return;
        }
        // Runs on the pool so the caller does not wait for log output. Lines are joined with CRLF
        // and flushed whenever the buffer passes 10000 characters; the builder is empty after each
        // flush, so every chunk starts with the same header.
        EBThreadPoolExecutor.executeOnce(new Runnable() {
                                             @Override
                                             public void run() {
                                                 StringBuilder string = new StringBuilder();
                                                 for(String _log : stats.getLogs()) {
                                                     if(string.length() == 0){
                                                         string.append("budget-control-log : finishInfo ");
                                                     }
                                                     string.append("\r\n");
                                                     string.append(_log);
                                                     if(string.length() > 10000) {
                                                         log.info(string.toString());
                                                         string.setLength(0);
                                                     }
                                                 }
                                                 if(string.length() > 0) {
                                                     log.info(string.toString());
                                                 }
                                             }
                                         }
                , "finishInfo");
    }
    public static void saveDetailLog(Long globalId,LogStats stats,Log log) {
        if(stats == null || stats.getControllogs() == null || stats.getControllogs().isEmpty() || log == null) {
            return;
        }
        try {
            // Locking on the entry list makes two saves of the same LogStats run one after the
            // other instead of interleaving. The catch covers only failures while submitting the
            // task, not errors thrown inside it.
            EBThreadPoolExecutor.executeOnce(() -> {
                        synchronized(stats.getControllogs()) {
                            innerSaveDetailLog(globalId, stats, log);
                        }
                    }
                    , "control-saveDetailLog");
        }catch (Throwable e) {
            BgControlLogUtils.log.info("saveDetailLog-error{}",e);
        }
    }

    private static void innerSaveDetailLog(Long globalId,LogStats stats,Log log) {
        // Runs in a new transaction, separate from any transaction held by the control operation.
        try(TXHandle tx = TX.requiresNew("eb/control/savedetaillog")){
            log.info("begin-innerSaveDetailLog");
            deleteHistoryLog();
            log.info("end-deleteHistoryLog");
            if(stats.getControllogs() != null && !stats.getControllogs().isEmpty()) {
                ControlLog resultLog = null;
                // Searches from the end to find the latest CONTROLRESULT entry, then moves it to
                // the end of the list so the result is the last entry serialized.
                for(int i = stats.getControllogs().size() - 1; i >= 0;i--) {
                    if(stats.getControllogs().get(i).getType().equals(ControlLogTypeEnum.CONTROLRESULT.getNumber())) {
                        resultLog = stats.getControllogs().get(i);
                        break;
                    }
                }
                if(resultLog != null) {
                    stats.getControllogs().remove(resultLog);
                    stats.getControllogs().add(resultLog);
                }

                // Builds a one-column table: the first row is stats.toString(), followed by one
                // row per buffered text line.
                CommonShowDetail detail = new CommonShowDetail("");
                CommonShowDetailEntry entry = detail.getEntry("", "");
                entry.addColumn("log",ResManager.loadKDString("控制过程日志","ControlLog_Log","epm-eb-business"));
                entry.getDatas().add(new Object[] {stats.toString()});
                if(stats.getLogs() != null) {
                    stats.getLogs().forEach(f-> {
                        entry.getDatas().add(new Object[] {f});
                    });
                }

                // With no result entry, a new CONTROLRESULT entry carrying the table is appended,
                // still subject to addDetail's detail-log check; otherwise the table replaces the
                // existing entry's detail.
                if(resultLog == null) {
                    BgControlLogUtils.addDetail(stats,ControlLogTypeEnum.CONTROLRESULT,0,"", ControlException.requestBudget(""),detail,false);
                }else {
                    resultLog.setDetail(detail);
                }

                SqlBuilder sql = new SqlBuilder();
                sql.append("UPDATE t_eb_bgcontroloperlog Set fhaslogs = '1' WHERE fid = ?", globalId);
                DB.execute(BgBaseConstant.epm, sql);

                sql = new SqlBuilder();
                // Deleting before inserting keeps one detail row per globalId, so saving the same
                // id again replaces the earlier logs.
                sql.append("DELETE FROM t_eb_bgcontrollogdetail WHERE FID = ?",globalId);
                DB.execute(BgBaseConstant.epm, sql);

                sql = new SqlBuilder();
                String json = JSONUtils.toString(stats.getControllogs());
                sql.append("INSERT INTO t_eb_bgcontrollogdetail(fid, fcreatedate, flogs) values(?,?,?)",globalId, new Date(),ObjectSerialUtil.compress4GZipByte(json));
                DB.execute(BgBaseConstant.epm, sql);
            }
            log.info("end-innerSaveDetailLog");
        }
    }

    private static void deleteHistoryLog(){
        // The last purge time comes from the cache; when it is absent, a purge always runs.
        Date lastData = CacheServiceHelper.get(DELETE_HISTORY_LOG,Date.class);
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        int thisDay = calendar.get(Calendar.DAY_OF_YEAR);

        boolean needDelete = true;
        if(lastData != null) {
            calendar.setTime(lastData);
            int lastYear = calendar.get(Calendar.YEAR);
            int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
            // Within the same calendar year, purges are skipped until three days have passed. A
            // last purge on day 100 with today on day 102 gives 2, so it is skipped; on day 103 it
            // runs. A change of year always purges.
            if(lastYear == thisYear && (thisDay - lastDay) < 3) {
                needDelete = false;
            }
        }

        if(needDelete) {
            int day = getDeleteDay();
            calendar = Calendar.getInstance();
            // The cutoff is now minus the configured retention, which defaults to 30 days.
            calendar.add(Calendar.DAY_OF_YEAR, 0 - day);
            SqlBuilder sql = new SqlBuilder();
            // Operation logs are removed first because their selection depends on the detail rows
            // that the next statement deletes.
            sql.append("Delete FROM t_eb_bgcontroloperlog where fid in(Select FID FROM t_eb_bgcontrollogdetail WHERE FCreateDate < ?)",calendar.getTime());
            DB.execute(BgBaseConstant.epm, sql);
            sql = new SqlBuilder();
            sql.append("Delete FROM t_eb_bgcontrollogdetail Where FCreateDate < ?",calendar.getTime());
            DB.execute(BgBaseConstant.epm, sql);
            // Records the purge time so calls in the next three days skip the purge.
            CacheServiceHelper.put(DELETE_HISTORY_LOG,new Date());
        }
    }

    private static String getCurrTime() {
        StringBuilder time = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1: a MONTH value of 2 prints as "03", and 45
        // milliseconds prints as "045".
        time.append(calendar.get(Calendar.YEAR)).append("-").append(getTime(2, calendar.get(Calendar.MONTH) + 1)).append("-")
                .append(getTime(2, calendar.get(Calendar.DAY_OF_MONTH))).append(" ").append(getTime(2, calendar.get(Calendar.HOUR_OF_DAY)))
                .append(":").append(getTime(2, calendar.get(Calendar.MINUTE))).append(":").append(getTime(2, calendar.get(Calendar.SECOND)))
                .append(".").append(getTime(3, calendar.get(Calendar.MILLISECOND)));
        return time.toString();
    }

    /**
     * Left-pads with zeros to two or three digits. Sign 2 turns 7 into "07"; sign 3 turns 7 into
     * "007" and 45 into "045"; any other sign returns null.
     */
    private static String getTime(int sign, int value) {
        switch (sign) {
            case 2:
                if (value < 10) {
                    return "0" + value;
                } else {
                    return String.valueOf(value);
                }
            case 3:
                if (value < 10) {
                    return "00" + value;
                }
                if (value < 100) {
                    return "0" + value;
                }
                return String.valueOf(value);
        }
        return null;
    }

    public static int getDeleteDay(){
        try {
            // Uses whichever value the set's iterator gives first. An empty group gives 30, and a
            // non-numeric value is caught and also gives 30.
            Set<String> logs = LogSignHelper.getLogSignByGropNum("BudgetControlDeleteLog");
            if(logs == null || logs.isEmpty()) return 30;
            return Integer.parseInt(logs.iterator().next());
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-getDeleteDay",ex);
        }
        return 30;
    }

    public static boolean isNeedLog(){
        try {
            // Any exception while reading the switch is logged and counts as off.
            return LogSignHelper.needLog("BudgetControlLog","NeedLog");
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-isNeedLog",ex);
        }
        return false;
    }

    public static boolean isMergeEntry(){
        try {
            // Reads the merge-entry switch; a failure counts as false.
            return LogSignHelper.needLog("BudgetControlMergeEntry","NeedMerge");
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-isNeedLog",ex);
        }
        return false;
    }

    public static boolean isQueryAllOrg(){
        try {
            // Reads the query-all-organisations switch; a failure counts as false.
            return LogSignHelper.needLog("BudgetControlDimensionOrg","NeedQueryAllOrg");
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-isQueryAllOrg",ex);
        }
        return false;
    }

    public static Integer getWarningDataSize(){
        try {
            // Like getDeleteDay, takes the first value of its group and falls back to 100 when the
            // group is empty or the value cannot be parsed.
            Set<String> datas= LogSignHelper.getLogSignByGropNum("BudgetControlWarningDataSize");
            if(datas == null || datas.isEmpty()) {
                return 100;
            }
            return Integer.parseInt(datas.iterator().next());
        } catch (Throwable ex) {
            log.info("BgControlLogUtils-getWarningDataSize",ex);
        }
        return 100;
    }
}
