/*
 * Runs a SQL query through the platform DB layer and turns each result row into an ordered map
 * from lower-cased field name to value. It also renders a collection of numbers as a
 * parenthesised, comma-separated list for SQL "in" clauses. The two static helpers share no state.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * SQL 辅助
 */
public class DbUtils {

    private DbUtils() {
    }

    /** 查询结果转成 字段名（小写） -> 值 的行列表 */
    public static List<Map<String, Object>> getRowMapList(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // A null params array selects the overload without parameters. Try-with-resources closes
        // the DataSet even if reading a row throws.
        try (DataSet ds = params == null ? DB.queryDataSet(algoKey, route, sql)
                : DB.queryDataSet(algoKey, route, sql, params)) {
            RowMeta meta = ds.getRowMeta();
            for (Row row : ds) {
                // LinkedHashMap keeps the column order of the result. Because keys are
                // lower-cased, two fields that differ only by case end up under one key, and the
                // later column's value wins.
                Map<String, Object> map = new LinkedHashMap<>(meta.getFieldCount() * 2);
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    map.put(meta.getFieldName(i).toLowerCase(), row.get(i));
                }
                rows.add(map);
            }
        }
        return rows;
    }

    /** 数值集合的 in 值串："(1,2,3)"，空集合为 "(0)" */
    public static String getInValueString(Collection<? extends Number> values) {
        StringBuilder sb = new StringBuilder("(");
        // An empty or null collection yields "(0)", so the clause stays syntactically valid.
        if (values == null || values.isEmpty()) {
            sb.append('0');
        } else {
            boolean first = true;
            for (Number value : values) {
                if (value == null) {
                    // Null elements are skipped. For example [3, null, 5] gives "(3,5)".
                    continue;
                }
                if (!first) {
                    sb.append(',');
                }
                // longValue drops any fraction, so 2.9 is written as 2.
                sb.append(value.longValue());
                first = false;
            }
            // If every element was null, nothing was appended, and this falls back to "(0)" as for
            // an empty input.
            if (first) {
                sb.append('0');
            }
        }
        return sb.append(')').toString();
    }
}
