/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.FilterGrid: a filter grid control; its state
   holds the filter rows the user entered. */
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private FilterGridState filterGridState = new FilterGridState();

    private String entityNumber;

    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setFilterGridState(FilterGridState filterGridState) {
        this.filterGridState = filterGridState;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** The state of the grid: the rows entered. */
    public static class FilterGridState implements Serializable {

        private static final long serialVersionUID = 1L;

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
