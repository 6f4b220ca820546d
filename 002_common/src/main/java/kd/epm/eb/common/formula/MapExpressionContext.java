package kd.epm.eb.common.formula;

import java.util.Map;

/**
 * Value source of one row given as a map from column key to value.
 */
public class MapExpressionContext extends ExpressionContext {

    private Map<String, Object> rowDataValueMap;

    public MapExpressionContext(Map<String, Object> rowDataValueMap) {
        this.rowDataValueMap = rowDataValueMap;
    }

    public Map<String, Object> getRowDataValueMap() {
        return rowDataValueMap;
    }

    public void setRowDataValueMap(Map<String, Object> rowDataValueMap) {
        this.rowDataValueMap = rowDataValueMap;
    }
}
