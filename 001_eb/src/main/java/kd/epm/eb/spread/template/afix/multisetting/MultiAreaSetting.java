/*
 * Data-area setting that fastjson fills through the setters and that callers read through
 * IMultiAreaSetting. Dimension lists are stored as concrete PageDimensionEntry lists and handed
 * out as copies typed by the interface.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.PageDimensionEntry;

/**
 * 数据区域设置（JSON 读写）
 */
public class MultiAreaSetting implements IMultiAreaSetting {

    private String areaRange;

    /**
     * These lists start empty, and each setter turns null into an empty list, so these fields do
     * not become null.
     */
    private List<FloatInfo> floatInfos = new ArrayList<>(2);

    private List<PageDimensionEntry> rowDimensions = new ArrayList<>(4);

    private List<List<PageDimensionEntry>> columns = new ArrayList<>(4);

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos == null ? new ArrayList<>(0) : floatInfos;
    }

    @Override
    public List<IPageDimensionEntry> getRowDimensions() {
        // A new list is returned on each call, so adding to it or removing from it leaves the
        // setting unchanged. The entries themselves are shared.
        return new ArrayList<>(rowDimensions);
    }

    public void setRowDimensions(List<PageDimensionEntry> rowDimensions) {
        this.rowDimensions = rowDimensions == null ? new ArrayList<>(0) : rowDimensions;
    }

    @Override
    public List<List<IPageDimensionEntry>> getColumns() {
        // Each column is copied into a new list typed by the interface. The outer and inner lists
        // are fresh, but the entries are the same objects.
        List<List<IPageDimensionEntry>> result = new ArrayList<>(columns.size());
        for (List<PageDimensionEntry> col : columns) {
            result.add(new ArrayList<>(col));
        }
        return result;
    }

    public void setColumns(List<List<PageDimensionEntry>> columns) {
        this.columns = columns == null ? new ArrayList<>(0) : columns;
    }

    /**
     * 浮动行：相对数据区起点的行偏移、结束行偏移、列偏移
     */
    public static class FloatInfo {

        /**
         * Getter and setter names keep the underscores, so fastjson binds them to properties named
         * row_offset, rowEnd_offset and col_offset.
         */
        private int row_offset;

        private int rowEnd_offset;

        private int col_offset;

        public int getRow_offset() {
            return row_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }
    }
}
