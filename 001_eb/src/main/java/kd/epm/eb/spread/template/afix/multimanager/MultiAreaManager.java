/*
 * Plain holder for the layout of one data area of a sheet: the area range, the start point of data
 * inside it, and the dimension numbers laid out on columns and on rows. EbSpreadManager.of builds
 * these from template areas.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格中一个数据区域的布局：区域范围（A1:D9）、数据起点（相对区域的 列:行）、列上与行上的分区维度
 */
public class MultiAreaManager {

    private String areaRange;

    /**
     * EbSpreadManager.of writes this as "rowDimCount:colDimCount". For example, two row dimensions
     * and three column dimensions give "2:3".
     */
    private String startpoint;

    private List<String> colpartitionDims = new ArrayList<>(4);

    private List<String> rowpartitionDims = new ArrayList<>(4);

    public MultiAreaManager() {
    }

    public MultiAreaManager(String areaRange, String startpoint, List<String> colpartitionDims, List<String> rowpartitionDims) {
        this.areaRange = areaRange;
        this.startpoint = startpoint;
        // The constructor replaces null lists with empty ones, but the setters store whatever they
        // are given, null included.
        this.colpartitionDims = colpartitionDims == null ? new ArrayList<>(0) : colpartitionDims;
        this.rowpartitionDims = rowpartitionDims == null ? new ArrayList<>(0) : rowpartitionDims;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }
}
