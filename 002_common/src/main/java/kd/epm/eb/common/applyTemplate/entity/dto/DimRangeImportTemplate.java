/*
 * Describes the layout of an Excel import template for business-plan scopes. The header list
 * starts empty rather than null, and maxCol starts at 0. The template nests another instance of
 * the same type for an optional relations sheet, so building the workbook means handling this
 * sheet and then, when present, the nested one. Nothing is computed: callers fill the fields and
 * an exporter reads them back.
 */
package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Layout of an Excel import template for business-plan scopes: file and sheet names, title, header rows, last
 * column, and an optional second sheet with the relations.
 */
public class DimRangeImportTemplate {

    private String fileName;
    private String sheetName;
    private String title;
    /**
     * Starts as an empty list, so callers may add header rows without a null check; the setter can
     * still replace it with null.
     */
    private List<Map<String, String>> headerMapList = new ArrayList<>(16);
    /**
     * Stays 0 until set, which a writer would read as no columns.
     */
    private int maxCol;
    /**
     * Null when there is no second sheet; the nested object uses the same fields for its own name,
     * title and headers.
     */
    private DimRangeImportTemplate relationshipSheet;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Map<String, String>> getHeaderMapList() {
        return headerMapList;
    }

    public void setHeaderMapList(List<Map<String, String>> headerMapList) {
        this.headerMapList = headerMapList;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public DimRangeImportTemplate getRelationshipSheet() {
        return relationshipSheet;
    }

    public void setRelationshipSheet(DimRangeImportTemplate relationshipSheet) {
        this.relationshipSheet = relationshipSheet;
    }
}
