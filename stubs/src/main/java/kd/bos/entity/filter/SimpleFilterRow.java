/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.SimpleFilterRow: one row of a filter grid:
   brackets, field, compare type (see CompareType), values (or base data ids) and the logic joining it to the next
   row ("0" = and, "1" = or). A bean, so it round-trips through JSON. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftBracket = "";

    private String fieldName;

    private String compareType;

    private List<FilterValue> value = new ArrayList<>();

    private List<FilterValue> baseDataIds = new ArrayList<>();

    private String rightBracket = "";

    private String logic = "0";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, Object... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        if (values != null) {
            for (Object v : values) {
                value.add(new FilterValue(v));
            }
        }
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }

    public void setBaseDataIds(List<FilterValue> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
