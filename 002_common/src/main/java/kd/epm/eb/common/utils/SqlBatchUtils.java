/*
 * Runs a query that has one in-list of placeholders over successive slices of a parameter list
 * against the epm database, and gathers every row into a map keyed by lower-case column name.
 * getBatchParamsSql builds the placeholder list a caller embeds in the SQL. batchQuery infers the
 * batch size from the number of question marks in that SQL.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 分批执行 in (?,?,...) 查询
 */
public class SqlBatchUtils {

    private SqlBatchUtils() {
    }

    /** n 个以逗号分隔的参数占位符 */
    public static String getBatchParamsSql(int n) {
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /** epm 库中是否有该表 */
    public static boolean hasTable(String tableName) {
        return DB.exitsTable(BgBaseConstant.epm, tableName);
    }

    /**
     * 执行只有一个 in 条件的 sql，参数按 sql 中占位符的个数分批；最后一批不足时以 null 补齐。
     * 返回每行 字段名（小写） -> 值。
     */
    public static List<Map<String, Object>> batchQuery(String sql, List<Object> params) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (sql == null || params == null || params.isEmpty()) {
            return result;
        }
        // Every '?' is counted, so the SQL must hold only the in-list placeholders, with none
        // inside literals.
        int batchSize = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') {
                batchSize++;
            }
        }
        // Without any '?', the whole parameter list becomes a single batch.
        if (batchSize == 0) {
            batchSize = params.size();
        }
        for (int from = 0; from < params.size(); from += batchSize) {
            Object[] batch = new Object[batchSize];
            for (int i = 0; i < batchSize; i++) {
                // The last batch is padded with nulls. With 5 placeholders and 7 params, the
                // second query binds params 5 and 6 plus three nulls.
                batch[i] = from + i < params.size() ? params.get(from + i) : null;
            }
            try (DataSet ds = DB.queryDataSet("SqlBatchUtils.batchQuery", BgBaseConstant.epm, sql, batch)) {
                RowMeta meta = ds.getRowMeta();
                for (Row row : ds) {
                    Map<String, Object> map = new LinkedHashMap<>(meta.getFieldCount() * 2);
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        map.put(meta.getFieldName(i).toLowerCase(), row.get(i));
                    }
                    result.add(map);
                }
            }
        }
        return result;
    }
}
