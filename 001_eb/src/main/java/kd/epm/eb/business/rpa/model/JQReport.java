/*
 * Models one report with its code, name and description, and its tables keyed by table code;
 * callers fill it through the setters or through the live map that getTables returns.
 */
package kd.epm.eb.business.rpa.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JQ 报表（XML 描述中的 report）：编码、名称、说明及其表（表编码 -> 表）
 */
public class JQReport {

    /**
     * Both constructors start with an empty LinkedHashMap, so getTables returns a non-null map
     * until setTables is given null.
     */
    public JQReport() {
        this.tables = new LinkedHashMap<>(16);
    }

    public JQReport(String code, String name, String desc) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.tables = new LinkedHashMap<>(16);
    }

    private String code;

    private String name;

    private String desc;

    /**
     * 表编码 -> 表（保持 XML 中的顺序）
     */
    private Map<String, JQTable> tables;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, JQTable> getTables() {
        return tables;
    }

    /**
     * Stores the map reference as given, so the caller's map then decides ordering and mutability.
     */
    public void setTables(Map<String, JQTable> tables) {
        this.tables = tables;
    }

}
