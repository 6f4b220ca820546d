package kd.epm.eb.common.applyTemplate.entity.dto;

import java.io.Serializable;

/**
 * A column of the business table of an apply template: the database column (key) and the page column it holds
 * (colKey). Kept as JSON in eb_applytemplate_tablecfg.columnjson.
 */
public class TableColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /** database column name */
    private String key;
    /** entry column key on the page */
    private String colKey;
    /** column type, e.g. varchar(255) */
    private String type;

    public TableColumn() {
    }

    public TableColumn(String key, String colKey, String type) {
        this.key = key;
        this.colKey = colKey;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
