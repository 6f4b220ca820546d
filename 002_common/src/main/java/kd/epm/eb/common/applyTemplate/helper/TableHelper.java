package kd.epm.eb.common.applyTemplate.helper;

import java.util.Collection;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DDL for the business tables that apply templates create.
 */
public class TableHelper {

    private static final Log log = LogFactory.getLog(TableHelper.class);

    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private TableHelper() {
    }

    /**
     * Drops the table when it exists. Names that are not plain identifiers are refused.
     */
    public static void dropTable(String tableName) {
        if (tableName == null || !TABLE_NAME.matcher(tableName).matches()) {
            log.warn("dropTable: invalid table name {}", tableName);
            return;
        }
        if (DB.exitsTable(DBRoute.of("epm"), tableName)) {
            DB.execute(DBRoute.of("epm"), "drop table " + tableName);
            log.info("dropTable: {}", tableName);
        }
    }

    public static void dropTables(Collection<String> tableNames) {
        if (tableNames == null) {
            return;
        }
        for (String tableName : tableNames) {
            dropTable(tableName);
        }
    }
}
