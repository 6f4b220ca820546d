/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.SaveCommandInfo: writes cells.
   Each row given to the OlapDataWriter is [value per measure, member per dimension of getDimensions()]; the fixed
   dimensions add their member to every row. A null value deletes the cell; with increment the value is added. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {

    private static final long serialVersionUID = 1L;

    private final List<String> dimensions = new ArrayList<>();
    private String[] measures = new String[0];
    private List<FixedDimension> fixedDimensions = new ArrayList<>();
    private boolean increment;

    public void addDimensions(String[] dims) {
        if (dims != null) {
            dimensions.addAll(Arrays.asList(dims));
        }
    }

    public List<String> getDimensions() {
        return Collections.unmodifiableList(dimensions);
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    public void setMeasures(String[] measures) {
        this.measures = measures == null ? new String[0] : measures.clone();
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
        this.fixedDimensions = fixedDimensions == null ? new ArrayList<FixedDimension>() : new ArrayList<>(fixedDimensions);
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
