/*
 * A serializable detail table made of an ordered list of column definitions, built with the
 * chainable addColumn, and a list of row arrays. Callers fill the rows through the live list that
 * getDatas returns. Three column-key settings mark columns to hide, to leave out of messages, or
 * to leave out of messages when their value is empty.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 明细表：列定义和数据行
 */
public class CommonShowDetailEntry implements Serializable {

    private static final long serialVersionUID = -3093315226841175016L;

    /**
     * Both lists are final and returned directly, so callers change them in place.
     */
    private final List<Column> columns = new ArrayList<>(8);
    private final List<Object[]> datas = new ArrayList<>(16);
    /** 隐藏的列 */
    private String hideColumnKey = "";
    /** 不显示在提示信息中的列 */
    private String noShowMsgColumnKey = "";
    /** 值为空时不显示在提示信息中的列 */
    private String nullNoShowMsgColumnKey = "";

    /**
     * Returns this so columns can be added in a chain, in the order they will appear.
     */
    public CommonShowDetailEntry addColumn(String columnKey, String columnAlias) {
        columns.add(new Column(columnKey, columnAlias));
        return this;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    public String getHideColumnKey() {
        return hideColumnKey;
    }

    public void setHideColumnKey(String hideColumnKey) {
        this.hideColumnKey = hideColumnKey;
    }

    public String getNoShowMsgColumnKey() {
        return noShowMsgColumnKey;
    }

    public void setNoShowMsgColumnKey(String noShowMsgColumnKey) {
        this.noShowMsgColumnKey = noShowMsgColumnKey;
    }

    public String getNullNoShowMsgColumnKey() {
        return nullNoShowMsgColumnKey;
    }

    public void setNullNoShowMsgColumnKey(String nullNoShowMsgColumnKey) {
        this.nullNoShowMsgColumnKey = nullNoShowMsgColumnKey;
    }

    /** 列 */
    public static class Column implements Serializable {

        private static final long serialVersionUID = 5541230097461113098L;

        /**
         * Key and alias are final, so a column cannot change after it is constructed.
         */
        private final String columnKey;
        private final String columnAlias;

        public Column(String columnKey, String columnAlias) {
            this.columnKey = columnKey;
            this.columnAlias = columnAlias;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getColumnAlias() {
            return columnAlias;
        }
    }
}
