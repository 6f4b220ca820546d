/*
 * Mutable holder pairing a column index with the dropdown option strings for that column. The
 * array reference is kept as passed, not copied.
 */
package kd.epm.eb.common.utils.excel;

/**
 * Excel 列的下拉选项
 */
public class CellDropdown {

    private int colIndex;
    private String[] values;

    public CellDropdown() {
    }

    public CellDropdown(int colIndex, String[] values) {
        this.colIndex = colIndex;
        this.values = values;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
