/*
 * Carries state through one bill import: the file being read, a logger that collects per-row
 * messages, the current column group, a map from row ids to spreadsheet row indexes, and lookup
 * maps used to prefix each error with its column's title. Callers register row ids in
 * getRowIndexIdMap and set the column maps before reporting errors. An error reported by row id is
 * mapped to its row index, prefixed, logged, and marks the current bill as failed. The flag stays
 * set until a caller resets it through its setter.
 */
package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据导入、导出相关的上下文记录器
 */
public class ImportContext {

    // 当前处理的Excel文件地址
    private String fileUrl;

    // 日志记录器
    private ImportLogger importLogger = new ImportLogger();
    // 当前行组
    private BillColGroup colGroup;
    // 当前处理单据时，是否出现异常
    private boolean currentBillHasError ;
    // rowId对应的行下标
    private Map<Long,Integer>  rowIndexIdMap;
     // 有错误数据的单据序号
    private Set<Integer> errorBillSeqs = new HashSet<>(16);

    // 当前类型的所有列列表
    private Map<String,ExcelCol> allColInfo;
    // 所有列组信息
    private Map<String,String> allColGroupName;

    public ImportContext(){

    }

    public ImportContext(String fileUrl){
        this.fileUrl = fileUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isCurrentBillHasError() {
        return currentBillHasError;
    }

    public void setCurrentBillHasError(boolean currentBillHasError) {
        this.currentBillHasError = currentBillHasError;
    }

    public void setAllColInfo(Map<String, ExcelCol> allColInfo) {
        this.allColInfo = allColInfo;
    }

    public void setAllColGroupName(Map<String, String> allColGroupName) {
        this.allColGroupName = allColGroupName;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public void setImportLogger(ImportLogger importLogger) {
        this.importLogger = importLogger;
    }

    public Map<Long, Integer> getRowIndexIdMap() {
        // Created lazily so callers can register row ids without setting a map first; a map passed
        // to the setter replaces it.
        if(rowIndexIdMap==null){
            rowIndexIdMap = new HashMap<>(16);
        }
        return rowIndexIdMap;
    }

    public void setRowIndexIdMap(Map<Long, Integer> rowIndexIdMap) {
        this.rowIndexIdMap = rowIndexIdMap;
    }

    public BillColGroup getColGroup() {
        return colGroup;
    }

    public void setColGroup(BillColGroup colGroup) {
        this.colGroup = colGroup;
    }

    public Set<Integer> getErrorBillSeqs() {
        return errorBillSeqs;
    }

    public void addErrorInfo(String colKey,String errorInfo,Long rowId){

        // Row ids that were never registered are dropped: no log entry is written and the error
        // flag stays unchanged.
        Integer index = getRowIndexIdMap().get(rowId);
        if(index!=null){
            addErrorInfo(colKey,errorInfo,index.intValue());
        }
    }

    public void addErrorInfo(String colKey,String errorInfo,int rowIndex){
        if(colKey!=null && allColInfo!=null) {
            ExcelCol col = allColInfo.get(colKey);
            if(col!=null){
                String colGroupKey = col.getColGroupKey();
                String colTitle ;
                if(colGroupKey!=null && allColGroupName!=null){
                    // Example: group name Entry and column title Amount give the prefix
                    // 【Entry.Amount】 before the message; without a group key only the column title
                    // is used.
                    colTitle = allColGroupName.get(colGroupKey)+"."+col.getTitle();
                }else {
                    colTitle = col.getTitle();
                }
                errorInfo = "【"+colTitle+"】"+errorInfo;
            }
        }
        // The flag is set and the message logged even when the column key is null or unknown, so
        // the row still records the error, just without a column prefix.
        setCurrentBillHasError(true);
        getImportLogger().addLog(rowIndex, errorInfo);
    }

}
