/*
 * Describes one table of a business template: its key, number, display name, sort position,
 * row/column/hidden dimension layout in DimFlexInfo, and the set of column field keys. The key is
 * given at construction or by setter, while updateData refreshes the descriptive parts from
 * another instance. Column keys start as an empty HashSet, so addColumnKey works without setup and
 * duplicate keys collapse into one.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * @ Description 业务模板表格的配置信息
 *
 */
public class BizTableConfig implements Serializable {
    /** 表格标识 */
    private String tabKey;
    /** 表格标识编码 */
    private String tabNumber;
    /** 表格名称 */
    private String tabName;
    /** 表格行列纬配置信息 */
    private DimFlexInfo dimFlexInfo;
    /** 表格列字段集合 */
    private Set<String> columnKeys = new HashSet<>(16);
    /** 页签编号 **/
    private int sort;

    public BizTableConfig() {
    }

    public BizTableConfig(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public DimFlexInfo getDimFlexInfo() {
        return dimFlexInfo;
    }

    public void setDimFlexInfo(DimFlexInfo dimFlexInfo) {
        this.dimFlexInfo = dimFlexInfo;
    }

    public Set<String> getColumnKeys() {
        return columnKeys;
    }

    public void setColumnKeys(Set<String> columnKeys) {
        this.columnKeys = columnKeys;
    }

    public void addColumnKey(String columnKey) {
        this.columnKeys.add(columnKey);
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }

    /**
     * Copies number, name, layout and column keys but not tabKey or sort; the DimFlexInfo and the
     * key set are taken by reference, so both configs share them afterwards and later edits
     * through either show in both.
     */
    public void updateData(BizTableConfig bizTableConfig) {
        this.setTabNumber(bizTableConfig.tabNumber);
        this.setTabName(bizTableConfig.tabName);
        this.setDimFlexInfo(bizTableConfig.getDimFlexInfo());
        this.setColumnKeys(bizTableConfig.getColumnKeys());
    }
}
