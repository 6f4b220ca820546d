/*
 * Holds one table's data: its code, name, an ordered set of field keys, a field-to-display-name
 * map, a map of fixed values and a list of row maps for repeating data. The two-argument
 * constructor sets up these collections and decides from the name whether the table is the
 * repeating kind. The no-argument constructor leaves every reference null and the flag false, so
 * callers must fill the object through the setters.
 */
package kd.epm.eb.business.rpa.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class JQTable {

    private boolean isFloat;
    private String name;
    private String code;
    private LinkedHashSet<String> fields;
    private Map<String,String> fieldNames;
    private Map<String,Object> fixDataMap;
    private List<Map<String,Object>> floatDataList;

    public JQTable(String code,String name){
        this.code =code;
        this.name=name;
        // The match is exact and case-sensitive, and it is made only here; a later setName does
        // not recompute the flag.
        this.isFloat="subtable".equals(name);
        this.fields =new LinkedHashSet<>(60);
        this.fieldNames=new HashMap<>(60);
        // Both start as immutable empty collections, so putting into or adding to them throws
        // UnsupportedOperationException; callers must pass mutable ones through the setters before
        // filling them.
        this.fixDataMap= Collections.emptyMap();
        this.floatDataList=Collections.emptyList();
    }
    public JQTable(){

    }
    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LinkedHashSet<String> getFields() {
        return fields;
    }

    public void setFields(LinkedHashSet<String> fields) {
        this.fields = fields;
    }

    public Map<String, String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(Map<String, String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public Map<String, Object> getFixDataMap() {
        return fixDataMap;
    }

    public void setFixDataMap(Map<String, Object> fixDataMap) {
        this.fixDataMap = fixDataMap;
    }

    public List<Map<String, Object>> getFloatDataList() {
        return floatDataList;
    }

    public void setFloatDataList(List<Map<String, Object>> floatDataList) {
        this.floatDataList = floatDataList;
    }
}
