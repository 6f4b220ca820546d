package kd.epm.eb.common.formula;

import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * Value source of an imported sheet: one sheet row and the cell index of each measure ("f" + key).
 */
public class SheetExpressionContext extends ExpressionContext {

    private XSSFRow row;
    private Map<String, Integer> measureIndex;

    public SheetExpressionContext(XSSFRow row, Map<String, Integer> measureIndex) {
        this.row = row;
        this.measureIndex = measureIndex;
    }

    public XSSFRow getRow() {
        return row;
    }

    public void setRow(XSSFRow row) {
        this.row = row;
    }

    public Map<String, Integer> getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(Map<String, Integer> measureIndex) {
        this.measureIndex = measureIndex;
    }
}
