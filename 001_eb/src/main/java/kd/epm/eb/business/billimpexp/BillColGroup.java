/*
 * Holds the layout of one group of spreadsheet columns for a bill: its key and title, the column
 * index range it spans, whether it is required, its leaf columns and nested groups for child
 * entries, so a tree of groups can mirror a bill and its entries. The maps are created with the
 * object and handed out directly by their getters, so callers fill them in place rather than
 * through setters.
 */
package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据字段分组
 */
public class BillColGroup {

    // 列组对应到数据库字段的key（实体字段key/系统字段key）
    private String groupKey;

    // 列组对应的名字
    private String title;

    // 开始的列索引
    private int beginIndex;

    // 结束的列索引
    private int endIndex;

    // 是否必填
    private boolean mustInput;

    // 是否不是数据库字段（用于前端显示属性）
    private boolean noDb = false;
    private boolean showEntryColGroup = false;
    // 对应的基础字段
    Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);
    // 子分录
    Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(16);
    // 当前列的表头信息（key-title）
    Map<String, String> colGroupInfo = new HashMap<>(16);

    /**
     * Returns the live map, not a copy, so adding to it changes this group.
     */
    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public void setBeginIndex(int beginIndex) {
        this.beginIndex = beginIndex;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNoDb() {
        return noDb;
    }

    public void setNoDb(boolean noDb) {
        this.noDb = noDb;
    }

    public Map<String, String> getColGroupInfo() {
        return colGroupInfo;
    }

    public boolean isShowEntryColGroup() {
        return showEntryColGroup;
    }

    public void setShowEntryColGroup(boolean showEntryColGroup) {
        this.showEntryColGroup = showEntryColGroup;
    }
}
