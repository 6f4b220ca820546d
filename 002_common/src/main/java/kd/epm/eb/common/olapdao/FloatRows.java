/*
 * Serializable holder for one floating-row configuration, keyed by a configuration number and a
 * sequence, carrying the floating dimensions, the rows produced for them, area formats and a range
 * type. Equality and hashing use only number and seq, so instances with different rows or formats
 * still compare equal and collapse to one entry in a hash set. The nested FloatRow describes one
 * row and is compared only by its column items.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;

public class FloatRows implements Serializable {

    private String number;//配置数据ID
    private int seq;//当前行数据所在的顺序，从1开始
    private List<String> floatDims;//浮动行维度编码
    private List<FloatRow> floatRows;
    private List<FixReportTotalTitleFormatDto> formatDtos;//区域格式
    private int rangeType;//0未创建组（模型级） 1已创建组（前台按钮）

    public FloatRows() {
    }

    /**
     * Leaves floatRows and formatDtos null and rangeType 0 until their setters are called.
     */
    public FloatRows(String number, int seq, List<String> floatDims) {
        this.number = number;
        this.seq = seq;
        this.floatDims = floatDims;

    }


    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public List<FloatRow> getFloatRows() {
        return floatRows;
    }

    public void setFloatRows(List<FloatRow> floatRows) {
        this.floatRows = floatRows;
    }

    public List<FixReportTotalTitleFormatDto> getFormatDtos() {
        return formatDtos;
    }

    public void setFormatDtos(List<FixReportTotalTitleFormatDto> formatDtos) {
        this.formatDtos = formatDtos;
    }

    /**
     * Compares only number and seq; new FloatRows("A", 1, dimsX) equals new FloatRows("A", 1,
     * dimsY) even when the dimension lists differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FloatRows floatRows = (FloatRows) o;
        return seq == floatRows.seq && Objects.equals(number, floatRows.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, seq);
    }

    /**
     * Leaves out formatDtos and rangeType.
     */
    @Override
    public String toString() {
        return "FloatRows{" +
                "number='" + number + '\'' +
                ", seq=" + seq +
                ", floatDims=" + floatDims +
                ", floatRows=" + floatRows +
                '}';
    }

    /**
     * One floating row with its level, sequence, position within its area, column item codes and
     * names, and a per-item sort sequence; equality and hashing use colItems alone, so two rows
     * with items [x, y] are equal whatever their level, seq or names.
     */
    public static class FloatRow implements Serializable {

        private int level;
        private int seq;
        private int indexInArea;
        private List<String> colItems;
        private List<String> colItemNames;
        private int[] sortSeq;

        public List<String> getColItems() {
            return colItems;
        }

        /**
         * Also replaces sortSeq with a zero-filled array holding one slot per item, so three items
         * give [0, 0, 0]; calling setSortSeq before this loses the value, and a null list throws a
         * NullPointerException.
         */
        public void setColItems(List<String> colItems) {
            this.colItems = colItems;
            this.sortSeq = new int[colItems.size()];
        }

        public List<String> getColItemNames() {
            return colItemNames;
        }

        public void setColItemNames(List<String> colItemNames) {
            this.colItemNames = colItemNames;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FloatRow floatRow = (FloatRow) o;
            return Objects.equals(colItems, floatRow.colItems);
        }

        @Override
        public int hashCode() {
            return Objects.hash(colItems);
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        /**
         * Returns the internal array itself, so changes made through it change this row.
         */
        public int[] getSortSeq() {
            return sortSeq;
        }

        public void setSortSeq(int[] sortSeq) {
            this.sortSeq = sortSeq;
        }

        public int getIndexInArea() {
            return indexInArea;
        }

        public void setIndexInArea(int indexInArea) {
            this.indexInArea = indexInArea;
        }

        @Override
        public String toString() {
            return "FloatRow{" +
                    "level=" + level +
                    ", seq=" + seq +
                    ", indexInArea=" + indexInArea +
                    ", colItems=" + colItems +
                    ", colItemNames=" + colItemNames +
                    ", sortSeq=" + Arrays.toString(sortSeq) +
                    '}';
        }
    }
}
