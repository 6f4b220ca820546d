/*
 * Defines a two-step split query: first build queries into a QueryDto list, then read the results
 * back into the item. getInstance picks the implementation from the chart type.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import java.util.List;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

public interface ISplitDataService {

	/**
	 * 构建分割查询维度
	 * @param item 控件
	 * @param dtoList QueryDto
	 */
	void buildSplitQueryDim(CustomItem item, List<QueryDto> dtoList);

	/**
	 * 处理分割查询结果
	 * @param item 控件
	 * @param dtoList QueryDto
	 */
	void processQuerySplitResult(CustomItem item, List<QueryDto> dtoList);


	/**
	 * Bar, line, sortbar and barLine charts share BarLineChartDataService, and gauge gets
	 * GaugeChartDataService. Any other type returns null, so callers must check the result. Both
	 * services are built without a form view.
	 */
	static ISplitDataService getInstance(AnalysisCanvasBox canvasBox, CustomItem item) {

		ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
		ISplitDataService dataService = null;
		String type = chartModel.getType();

		if ("bar".equals(type) || "line".equals(type) || "sortbar".equals(type)
				|| "barLine".equals(type)) {
			dataService = new BarLineChartDataService(canvasBox, null);
		} else if ("gauge".equals(type)) {
			dataService = new GaugeChartDataService(canvasBox, null);
		}
		return dataService;
	}
}
