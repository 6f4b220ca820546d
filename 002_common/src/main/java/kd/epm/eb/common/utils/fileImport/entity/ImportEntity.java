/*
 * Serializable description of one sheet of an import template: names, title, notes, column headers
 * and data rows. The header map and row list are final and exposed directly. Callers fill them
 * through the getters, since no setters replace them.
 */
package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入模板的一个页签：模板名、页签名、标题、说明、列头（列序号 -> 列头）和数据行
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 7789211450325168861L;

    private String templateName;
    private String sheetName;
    private String sheetTitle;
    private String sheetNotes;
    /**
     * Keyed by column index as text. LinkedHashMap keeps the order in which headers were put, so
     * iteration follows that order.
     */
    private final Map<String, Header> sheetHeaderMap = new LinkedHashMap<>(16);
    /**
     * Each row is a map from column key to cell value.
     */
    private final List<Map<String, Object>> datas = new ArrayList<>(16);

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    /**
     * Returns the live map, not a copy; changes made by callers are seen by every later reader.
     */
    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public List<Map<String, Object>> getDatas() {
        return datas;
    }
}
