/*
 * Serializable bean describing an execution-analysis scheme's layout: the dimension numbers placed
 * on rows, columns and pages, plus the members chosen for each dimension.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dimension layout of an execution-analysis scheme: row, column and page dimensions, and the member range chosen for each dimension (dimension number -> member numbers).
 */
public class SchemeDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each list starts empty rather than null, so a fresh object can be appended to directly. The
     * setters replace the list itself and accept null.
     */
    private List<String> rowDims = new ArrayList<>(8);
    private List<String> colDims = new ArrayList<>(8);
    private List<String> pageDims = new ArrayList<>(8);
    /**
     * LinkedHashMap keeps dimensions in the order they were added. Nothing here checks that its
     * keys match the row, column or page lists.
     */
    private Map<String, List<String>> dimMembers = new LinkedHashMap<>(16);

    public List<String> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<String> rowDims) {
        this.rowDims = rowDims;
    }

    public List<String> getColDims() {
        return colDims;
    }

    public void setColDims(List<String> colDims) {
        this.colDims = colDims;
    }

    public List<String> getPageDims() {
        return pageDims;
    }

    public void setPageDims(List<String> pageDims) {
        this.pageDims = pageDims;
    }

    public Map<String, List<String>> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, List<String>> dimMembers) {
        this.dimMembers = dimMembers;
    }
}
