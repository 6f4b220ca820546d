/*
 * Supplies the numeric value of one named variable to the expression tree. It reads the value from
 * whichever context subtype getContext returns: a row array indexed by column, a spreadsheet row,
 * a value map, or ledger row data, and otherwise the data model's current row. A missing value
 * becomes zero, other values are converted to BigDecimal at scale 10, and currency columns are
 * multiplied by the context's unit data.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.ConvertUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class VariateExpression extends Expression {

	private String indexName;

	public VariateExpression(String indexName) {
		super(null, null, "self");
		this.indexName = indexName;
	}

	@Override
	protected BigDecimal getResult() {
		BigDecimal result = null;

		ExpressionContext context = getContext();

		Object val = null;

		if (context instanceof ExpressionContextNoPage) {
			ExpressionContextNoPage contextNoPage = (ExpressionContextNoPage)context;
			Object[] rowData = contextNoPage.getRowData();
			Map<String, Integer> columnIndex = contextNoPage.getColumnIndex();
			if (columnIndex.containsKey(indexName)) {
				int index = columnIndex.get(indexName).intValue();
				val = rowData[index];
			}
		}
		else if (context instanceof SheetExpressionContext) {
			SheetExpressionContext sheetExpressionContext = (SheetExpressionContext) context;
			XSSFRow row = sheetExpressionContext.getRow();
			Map<String, Integer> measureIndex = sheetExpressionContext.getMeasureIndex();
			// Sheet measure positions are keyed by the variable name with an "f" prefix.
			Integer index = measureIndex.get("f" + indexName);
			if (index != null) {
				XSSFCell cell = row.getCell(index);
				if (cell != null) {
					Object cellValue;
					try {
						// POI throws IllegalStateException for a cell that is not a string cell,
						// so the numeric value is read instead.
						cellValue = cell.getStringCellValue();
					} catch (IllegalStateException e) {
						cellValue = cell.getNumericCellValue();
					}
					val = ConvertUtils.toDecimal(cellValue);
				}
			}
		} else if (context instanceof MapExpressionContext) {
			MapExpressionContext mapExpressionContext = (MapExpressionContext) context;
			Map<String, Object> rowDataValueMap = mapExpressionContext.getRowDataValueMap();
			val = rowDataValueMap.get(indexName);
		} else if (context instanceof GlDataExpContext) {
			val = this.execGlData((GlDataExpContext) context);
		} else {
			IDataModel dataModel = context.getDataModel();
			int index = context.getCurrentRowIndex();
			val = dataModel.getValue(indexName, index);
		}
		// Null is returned as zero without rescaling; a value that cannot be converted throws
		// instead.
		if (val == null) {
			result = BigDecimal.ZERO;
		} else {
			result = ConvertUtils.toDecimal(val);
			if(result == null){
				throw new KDBizException(ResManager.loadKDString("当前列值非数值类型", "VariateExpression_1", "epm-eb-common", new Object[0]));
			}
			// HALF_UP to 10 places, so 1.5 becomes 1.5000000000.
			result = result.setScale(10, RoundingMode.HALF_UP);
		}

		if(context.getCurrencyColumnKeys()!=null && context.getCurrencyColumnKeys().contains(indexName))
			result = result.multiply(context.getUnitData());

		return result;
	}

	/**
	 * The variable att resolves to the account type stored for the row's account, or null when
	 * that account has none; other names read the row data directly.
	 */
	private Object execGlData(GlDataExpContext context) {
		Object result = null;
		if ("att".equals(this.indexName)) {
			Object account = context.getRowData().get("account");
			Integer accountType = (Integer) context.getCurrentAccountInfo().get(account);
			if (accountType != null) {
				result = accountType;
			}
		} else {
			result = context.getRowData().get(this.indexName);
		}
		return result;
	}

	@Override
	public String toString() {
		return indexName;
	}

	public String getIndexName() {
		return indexName;
	}

}
