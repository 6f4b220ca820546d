/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.SelectCommandInfo: reads cells.
   Filters name the members per dimension (a dimension without a filter takes every member); the rows are
   [value, member per dimension of getDimensions()]. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectCommandInfo extends CommandInfo {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<String>> filters = new LinkedHashMap<>();
    private final List<String> measures = new ArrayList<>();
    private final List<String> dimensions = new ArrayList<>();
    private boolean excludeNull;
    private boolean excludeDynamicCalcResult;
    private boolean excludeNullOrDefault;
    private DynamicCalcVersion _dynamicCalcVersion = DynamicCalcVersion.V1;

    /** Adds members to the filter of a dimension (a second call for the same dimension adds to it). */
    public void addFilter(String dimension, String[] members) {
        Set<String> set = filters.computeIfAbsent(dimension, k -> new LinkedHashSet<>());
        if (members != null) {
            set.addAll(Arrays.asList(members));
        }
    }

    public Map<String, Set<String>> getFilters() {
        return Collections.unmodifiableMap(filters);
    }

    public void addMeasures(String[] names) {
        if (names != null) {
            measures.addAll(Arrays.asList(names));
        }
    }

    public List<String> getMeasures() {
        return Collections.unmodifiableList(measures);
    }

    public void setDimensions(List<String> dims) {
        dimensions.clear();
        if (dims != null) {
            dimensions.addAll(dims);
        }
    }

    public void addDims(String[] dims) {
        if (dims != null) {
            dimensions.addAll(Arrays.asList(dims));
        }
    }

    public List<String> getDimensions() {
        return Collections.unmodifiableList(dimensions);
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public DynamicCalcVersion getDynamicCalcVersion() {
        return _dynamicCalcVersion;
    }
}
