/*
 * Sorts the dimension configs of a table into three insertion-ordered maps keyed by dimension
 * number: row, column and hidden. addDimConfig routes each TempDimConfig by its panel value, and
 * the lookup and listing methods read the maps in row, column, hidden order. The @Transient
 * getters are derived views over those maps, marked as transient bean properties so only the three
 * maps form the stored state.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;

public class DimFlexInfo implements Serializable {
    private Map<String, TempDimConfig> rowDimConfig = new LinkedHashMap<>(16);
    private Map<String, TempDimConfig> colDimConfig = new LinkedHashMap<>(16);
    /**
     * 隐藏维度列表
     */
    private Map<String, TempDimConfig> hidDimConfig = new LinkedHashMap<>(16);

    public Map<String, TempDimConfig> getRowDimConfig() {
        return rowDimConfig;
    }

    public void setRowDimConfig(LinkedHashMap<String, TempDimConfig> rowDimConfig) {
        this.rowDimConfig = rowDimConfig;
    }

    public Map<String, TempDimConfig> getColDimConfig() {
        return colDimConfig;
    }

    public void setColDimConfig(LinkedHashMap<String, TempDimConfig> colDimConfig) {
        this.colDimConfig = colDimConfig;
    }

    public Map<String, TempDimConfig> getHidDimConfig() {
        return hidDimConfig;
    }

    public void setHidDimConfig(LinkedHashMap<String, TempDimConfig> hidDimConfig) {
        this.hidDimConfig = hidDimConfig;
    }

    /**
     * Searches row, then column, then hidden, so if a number sits in two maps the row entry wins.
     * An unknown number yields a new empty TempDimConfig rather than null, so a caller cannot tell
     * a miss from a blank entry.
     */
    public TempDimConfig getDimConfig(String dimNumber) {
        if (getRowDimConfig().containsKey(dimNumber)) {
            return getRowDimConfig().get(dimNumber);
        } else if (getColDimConfig().containsKey(dimNumber)) {
            return getColDimConfig().get(dimNumber);
        } else if (getHidDimConfig().containsKey(dimNumber)) {
            return getHidDimConfig().get(dimNumber);
        }
        return new TempDimConfig();
    }

    /**
     * Any panel value other than the row or column value, including null, lands in the hidden map;
     * a second config with the same dimension number in the same map replaces the first.
     */
    public void addDimConfig(TempDimConfig tempDimConfig) {
        if (TempDimConfigType.ROWDIM.getValue().equals(tempDimConfig.getPanel())) {
            this.rowDimConfig.put(tempDimConfig.getDimensionNumber(), tempDimConfig);
        } else if (TempDimConfigType.COLDIM.getValue().equals(tempDimConfig.getPanel())) {
            this.colDimConfig.put(tempDimConfig.getDimensionNumber(), tempDimConfig);
        } else {
            this.hidDimConfig.put(tempDimConfig.getDimensionNumber(), tempDimConfig);
        }
    }

    @Transient
    public Set<String> getRowDims() {
        // Returns the map's live key view, so removing a number from this set also removes that
        // dimension's config.
        return this.rowDimConfig.keySet();
    }

    @Transient
    public Set<String> getColDims() {
        return this.colDimConfig.keySet();
    }

    @Transient
    public Set<String> getHideDims() {
        return this.hidDimConfig.keySet();
    }

    @Transient
    public Set<String> getAllDims() {
        // Merges into a HashSet, so order is lost and a number present in two maps appears once.
        Set<String> allDims = new HashSet<>(16);
        allDims.addAll(this.rowDimConfig.keySet());
        allDims.addAll(this.colDimConfig.keySet());
        allDims.addAll(this.hidDimConfig.keySet());
        return allDims;
    }

    @Transient
    public List<TempDimConfig> getDimConfigList() {
        // Unlike getAllDims, keeps order and duplicates: row values first, then column, then
        // hidden.
        List<TempDimConfig> tempDimConfigList = new ArrayList<>(10);
        tempDimConfigList.addAll(this.rowDimConfig.values());
        tempDimConfigList.addAll(this.colDimConfig.values());
        tempDimConfigList.addAll(this.hidDimConfig.values());
        return tempDimConfigList;
    }
}
