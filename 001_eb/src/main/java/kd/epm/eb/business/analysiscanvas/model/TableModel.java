/*
 * Holds a table card's settings and its computed content: the row and column dimensions with their
 * selected member scopes, further dimension settings, and the row and column lists that carry cell
 * data. ModelHelper stores it in the card JSON under the key tableModel, and services read and
 * rewrite it through that key.
 */
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

/**
 * 表格卡片模型
 */
public class TableModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String rowDim;
    /**
     * Member and scope pairs in the MemberModel form, which ModelHelper.expandMembers can turn
     * into ordered members with no duplicates.
     */
    private List<MemberModel> rowMems;
    private String colDim;
    private List<MemberModel> colMems;
    private List<DimensionModel> dims;
    /**
     * Each row keys its values, cell types and changes by column number, so those keys refer to
     * entries in cols.
     */
    private List<TableRowModel> rows;
    private List<TableColModel> cols;

    public String getRowDim() {
        return rowDim;
    }

    public void setRowDim(String rowDim) {
        this.rowDim = rowDim;
    }

    public List<MemberModel> getRowMems() {
        return rowMems;
    }

    public void setRowMems(List<MemberModel> rowMems) {
        this.rowMems = rowMems;
    }

    public String getColDim() {
        return colDim;
    }

    public void setColDim(String colDim) {
        this.colDim = colDim;
    }

    public List<MemberModel> getColMems() {
        return colMems;
    }

    public void setColMems(List<MemberModel> colMems) {
        this.colMems = colMems;
    }

    public List<DimensionModel> getDims() {
        return dims;
    }

    public void setDims(List<DimensionModel> dims) {
        this.dims = dims;
    }

    public List<TableRowModel> getRows() {
        return rows;
    }

    public void setRows(List<TableRowModel> rows) {
        this.rows = rows;
    }

    public List<TableColModel> getCols() {
        return cols;
    }

    public void setCols(List<TableColModel> cols) {
        this.cols = cols;
    }
}
