/*
 * Holds one mapping from a report cell to a field of an RPA report table as a plain bean: each
 * property is a mutable field with a getter and a setter, and nothing here validates values or
 * links them to each other.
 */
package kd.epm.eb.business.rpa.model;

/**
 * 报表单元格与 RPA 报表字段的对应（fastjson 读写）
 */
public class CellMapping {

    /**
     * 报表单元格，行:列
     */
    private String cell;

    /**
     * Boxed Integer, so it stays null until set; no setter here derives it from cell, so row, col
     * and cell can disagree.
     */
    private Integer row;

    private Integer col;

    /**
     * RPA 报表的表编码
     */
    private String tableCode;

    /**
     * Set independently of tableCode; the two are never checked against each other.
     */
    private String tableName;

    /**
     * 字段编码
     */
    private String fieldCode;

    private String fieldName;

    /**
     * 数据类型
     */
    private String dataType;

    public String getCell() {
        return cell;
    }

    public void setCell(String cell) {
        this.cell = cell;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

}
