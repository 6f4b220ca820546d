/*
 * Decides whether work on a data source may go ahead by comparing a given account id with the
 * current request's account, but only when the t_eb_param row numbered OPEN-DATASOURCE-ACCOUNT has
 * value "1". The outcome for each data source id is cached for five minutes under a key built from
 * that parameter name and the id, so the parameter table is read at most once per id per expiry
 * window. Errors during the lookup are logged rather than thrown.
 */
package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 数据源工具类
 *
 */
public class DataSourceUtils {

    public static final Log log = LogFactory.getLog(DataSourceUtils.class);
    private static final String DATACENTER_ACCOUNT_PARAM = "OPEN-DATASOURCE-ACCOUNT";

    public static String getAccountId() {
        return RequestContext.get().getAccountId();
    }


    /**
     * 判断dataSourceId是否可以被操作
     *
     * @return true 可以继续后续操作，false 账套不一致
     */
    public static boolean verifyAccountId(Long dataSourceId, String accountId) {
        // A null data source id, an empty account id or "0" skip the check entirely and nothing is
        // cached.
        if (IDUtils.isNull(dataSourceId) || StringUtils.isEmpty(accountId) || "0".equals(accountId)) {
            return true;
        }

        boolean verify = true;
        String cacheKey = DATACENTER_ACCOUNT_PARAM + "-" + dataSourceId;
        // The cached value is the "true"/"false" string written below, so parseBoolean restores
        // the earlier outcome.
        String verify_Cache_AccountId = Cache.get().get(cacheKey);
        if (verify_Cache_AccountId == null) {
            try {
                // Stays false when the table or row is missing or the value is not "1", which
                // turns the account comparison off.
                boolean isVerifyAccount = false;
                // 检查表是否存在
                if (SqlBatchUtils.hasTable("T_EB_PARAM")) {
                    SqlBuilder sql = new SqlBuilder();
                    sql.append("select fid, fvalue from t_eb_param where fnumber = ?", DATACENTER_ACCOUNT_PARAM);
                    try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)) {
                        if (ds != null && ds.hasNext()) {
                            Row row = ds.next();
                            isVerifyAccount = StringUtils.equals("1", row.getString("fvalue"));
                        }
                    }
                }
                if (isVerifyAccount) {
                    verify = StringUtils.equals(getAccountId(), accountId);
                }
            } catch (Exception ex) {
                log.error("queryParams-error:", ex);
            }
            // Set outside the try, so an outcome reached after an exception is cached for five
            // minutes as well.
            Cache.get().set(cacheKey, String.valueOf(verify), 5, TimeUnit.MINUTES);
        } else {
            verify = Boolean.parseBoolean(verify_Cache_AccountId);
        }
        return verify;
    }
}
