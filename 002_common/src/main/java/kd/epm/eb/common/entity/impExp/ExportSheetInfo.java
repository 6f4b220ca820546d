/*
 * Carries one worksheet for export: its name, header titles, and row data as string arrays. Title
 * groups are optional and stay null until setTitleGroups is called.
 */
package kd.epm.eb.common.entity.impExp;

import java.util.List;

/**
 * @apiNote 导出工作表信息
 */
public class ExportSheetInfo {

    /**
     * 工作表名
     */
    private String sheetName;
    /**
     * 工作表标头
     */
    private String[] titles;

    /**
     * 数据行数据
     */
    private List<String[]> rowsData;

    /**
     *工作表分组
     */
    private List<TitleGroup> titleGroups;

    /**
     * The arrays and list are stored by reference. Title groups are not set here, so
     * getTitleGroups returns null until set.
     */
    public ExportSheetInfo(String sheetName, String[] titles, List<String[]> rowsData) {
        this.sheetName = sheetName;
        this.titles = titles;
        this.rowsData = rowsData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String[] getTitles() {
        return titles;
    }

    public List<String[]> getRowsData() {
        return this.rowsData;
    }

    public List<TitleGroup> getTitleGroups() {
        return titleGroups;
    }

    public void setTitleGroups(List<TitleGroup> titleGroups) {
        this.titleGroups = titleGroups;
    }
}
