/*
 * Copies a whole EAS table into a local epm table. Every row is read through the EAS route into
 * memory as text. The local table is then dropped and recreated with the same lower-cased column
 * names, and the rows are batch-inserted.
 */
package kd.epm.eb.business.easupgrade.sync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.easupgrade.utils.EASDimUpgradeUtils;

/**
 * 把 EAS 库中的一张表复制到本地 epm 库的同步表（表名见 EASDimUpgradeUtils.getSyncTable）。
 * EAS 库按数据源 id 走路由 "eas_数据源id"；本地表的列与 EAS 表同名，统一按文本保存。
 */
public class BaseDataSyncImpl {

    private static final Log log = LogFactory.getLog(BaseDataSyncImpl.class);

    /**
     * Rows per insert batch, so 1200 rows go in as batches of 500, 500 and 200.
     */
    private static final int BATCH = 500;

    public static DBRoute getEasRoute(Long easdbid) {
        return DBRoute.of("eas_" + easdbid);
    }

    /**
     * @param easdbid EAS 数据源id
     * @param table   本地同步表名（或 EAS 表名）
     */
    public void startSync(Long easdbid, String table) {
        // A null source id or table name is ignored without error.
        if (easdbid == null || table == null) {
            return;
        }
        String easTable = EASDimUpgradeUtils.getEasTable(table);
        // The EAS table name comes from the argument, and the local name is built from the source
        // id and that EAS name.
        String localTable = EASDimUpgradeUtils.getSyncTable(easdbid, easTable);
        long start = System.currentTimeMillis();
        List<Object[]> rows = new ArrayList<>(256);
        String[] cols;
        try (DataSet ds = DB.queryDataSet("BaseDataSyncImpl.startSync", getEasRoute(easdbid), "select * from " + easTable)) {
            RowMeta meta = ds.getRowMeta();
            cols = meta.getFieldNames();
            for (Row row : ds) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    Object v = row.get(i);
                    // All values are kept as text to match the varchar columns created below, and
                    // nulls stay null.
                    values[i] = v == null ? null : v.toString();
                }
                rows.add(values);
            }
        } catch (Exception e) {
            // A read failure is logged and rethrown as a business exception naming the table,
            // before anything local has been touched.
            log.error("read eas table fail: " + easTable, e);
            throw new KDBizException(ResManager.loadResFormat("同步EAS数据表%1失败：%2", "BaseDataSyncImpl_1", "epm-eb-business",
                    easTable, e.getMessage()));
        }
        // With no columns, the local table is left as it is.
        if (cols.length == 0) {
            return;
        }
        DBRoute epm = DBRoute.of("epm");
        // An existing local table is dropped rather than emptied, so its layout always follows the
        // current EAS columns.
        if (DB.exitsTable(epm, localTable)) {
            DB.execute(epm, "drop table " + localTable);
        }
        StringBuilder ddl = new StringBuilder("create table ").append(localTable).append(" (");
        StringBuilder ins = new StringBuilder("insert into ").append(localTable).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i].toLowerCase();
            ddl.append(i == 0 ? "" : ", ").append(col).append(" varchar(2000)");
            ins.append(i == 0 ? "" : ", ").append(col);
            marks.append(i == 0 ? "?" : ", ?");
        }
        ddl.append(")");
        ins.append(") values (").append(marks).append(")");
        DB.execute(epm, ddl.toString());
        List<Object[]> batch = new ArrayList<>(BATCH);
        for (Object[] r : rows) {
            batch.add(r);
            if (batch.size() >= BATCH) {
                DB.executeBatch(epm, ins.toString(), batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            DB.executeBatch(epm, ins.toString(), batch);
        }
        log.info("sync eas table {} -> {} rows {} in {} ms", easTable, localTable, rows.size(), System.currentTimeMillis() - start);
    }
}
