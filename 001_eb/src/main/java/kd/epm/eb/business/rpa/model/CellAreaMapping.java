/*
 * Groups the cell mappings of one area under the area's key.
 */
package kd.epm.eb.business.rpa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一块连续区域（g_n 固定区、f_n_i 浮动区）的单元格映射
 */
public class CellAreaMapping {

    /**
     * The no-argument constructor starts with an empty list so mappings can be added at once; the
     * two-argument one keeps the given list itself, which may be null.
     */
    public CellAreaMapping() {
        this.mappings = new ArrayList<>(16);
    }

    public CellAreaMapping(String key, List<CellMapping> mappings) {
        this.key = key;
        this.mappings = mappings;
    }

    /**
     * 区域标识
     */
    private String key;

    private List<CellMapping> mappings;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<CellMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<CellMapping> mappings) {
        this.mappings = mappings;
    }

}
