/*
 * Collects import error messages per Excel row index, several per row. The TreeMap keeps rows in
 * ascending order, and a row counts as failed once it has any message.
 */
package kd.epm.eb.business.billimpexp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 导入日志：按 Excel 行号记录错误信息
 */
public class ImportLogger {

    private final Map<Integer, List<String>> rowLogs = new TreeMap<>();

    public void addLog(int rowIndex, String logInfo) {
        rowLogs.computeIfAbsent(rowIndex, k -> new ArrayList<>(2)).add(logInfo);
    }

    public Map<Integer, List<String>> getRowLogs() {
        return rowLogs;
    }

    public List<String> getLogs(int rowIndex) {
        List<String> logs = rowLogs.get(rowIndex);
        // An unlogged row gets a new empty list, and adding to it records nothing.
        return logs == null ? new ArrayList<>(0) : logs;
    }

    public boolean hasError() {
        return !rowLogs.isEmpty();
    }

    public int getErrorRowCount() {
        return rowLogs.size();
    }

    /**
     * 一行的全部错误，以分号连接
     */
    public String getRowLogStr(int rowIndex) {
        // Example: ["a", "b"] gives "a; b"; a row without messages gives "".
        return String.join("; ", getLogs(rowIndex));
    }

    public void clear() {
        rowLogs.clear();
    }
}
