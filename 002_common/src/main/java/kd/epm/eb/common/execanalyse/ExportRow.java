/*
 * A tree node for exported rows. Each node holds a row index, the row's cell values, a prefix
 * string and a collapse flag, plus child nodes kept in the order addChild appends them. The
 * collapse flag is a Boolean object, so null is a separate state from false. The children list
 * starts empty and has no setter, so the tree is built only through addChild.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

public class ExportRow {

    private int rowIndex;
    private Object[] rowData;
    private String prefix;
    private Boolean needGroupCollapsed;

    /**
     * Starts as an empty list, so getChildren never returns null, and it returns this live list.
     */
    private List<ExportRow> children = new ArrayList<>(16);

    public ExportRow(int rowIndex, Object[] rowData, String prefix, Boolean needGroupCollapsed) {
        this.rowIndex = rowIndex;
        this.rowData = rowData;
        this.prefix = prefix;
        this.needGroupCollapsed = needGroupCollapsed;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object[] getRowData() {
        return rowData;
    }

    public void setRowData(Object[] rowData) {
        this.rowData = rowData;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getNeedGroupCollapsed() {
        return needGroupCollapsed;
    }

    public void setNeedGroupCollapsed(Boolean needGroupCollapsed) {
        this.needGroupCollapsed = needGroupCollapsed;
    }

    public List<ExportRow> getChildren() {
        return children;
    }

    public void addChild(ExportRow child) {
        this.children.add(child);
    }
}
