/*
 * Turns query results into gauge chart series and builds the queries that fetch them, with one
 * entry per serial-dimension member. buildChartQueryDim runs first. For each chart config it
 * collects the serial members and the other dimensions into QueryDto objects; when drilling, the
 * serial members are the drill member's children, otherwise the configured members and scopes.
 * processChartQueryResult later picks the same members again, reads each one's cell from the query
 * result and appends one single-point series per distinct member. The split methods pass the
 * item's split configs to the inherited split helpers.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 仪表盘图表结果数据，仪表盘支持多个图表配置
 *
 */
public class GaugeChartDataService extends AbstractChartDataService implements ISplitDataService {

	public GaugeChartDataService(AnalysisCanvasBox canvasBox, IFormView iFormView) {
		super(canvasBox, iFormView);
	}

	@Override
	void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap,
								 Map<MembersKey, BGCell> queryResult) {

		// The model id selects the cache and the dataset id gives the dataset's dimensions. Their
		// numbers, in list order, form sortedDimList, which is passed to fillMissMember and
		// getCellValue.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
		List<Dimension> allDims = modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset()));

		List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

		List<ChartSerialModel> serValList = chartModel.getSerVals();
		// serVals can be null before the first result is processed. A list is created and stored
		// on the chart model so that later calls append to the same list.
		if (serValList == null) {
			serValList = new ArrayList<>(16);
			chartModel.setSerVals(serValList);
		}

		JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);

		String dimNumber = SysDimensionEnum.Metric.getNumber();
		// The metric member number comes from the fixed members. Its data type is copied onto
		// every axis point built in this call.
		String memNumber = fixMemberMap.get(SysDimensionEnum.Metric.getNumber());
		//指标成员
		long metricViewId = getViewId(dimNumber, dimensionViews);
		Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);

		String serialDim = chartConfig.getSerDim();
		long viewId = getViewId(serialDim, dimensionViews);
		List<Member> memberList = new ArrayList<>(16);
		// A drill member overrides the configured serial members, and its DIRECTSUB_EXCLUDE
		// members are used instead. This choice must match the one in buildChartQueryDim, or the
		// cells read below were never requested.
		if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
			List<Member> members = modelCache.getMember(serialDim, viewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
			memberList.addAll(members);
		} else {
			//系列纬度成员
			List<MemberModel> serialMems = chartConfig.getSerMems();
			for (MemberModel mem : serialMems) {
				// Each configured member expands by its own scope, so overlapping scopes can add
				// the same member more than once. The duplicates are dropped in the loop below.
				memberList.addAll(modelCache.getMember(serialDim, viewId, mem.getNum(), mem.getScope()));
			}
		}

		//key:成员编码
		Map<String, ChartSerialModel> serialModelMap = new LinkedHashMap<>(memberList.size());
		memberList.forEach((Member serialMem) -> {
			String serialNumber = serialMem.getNumber();

			if (serialModelMap.containsKey(serialNumber)) {
				return;
			}

			Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
			queryCellMap.put(serialDim, serialNumber);
			// The coordinate is completed against the dataset's dimension list before its value is
			// read from queryResult.
			fillMissMember(queryCellMap, sortedDimList, modelCache);
			Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);

			ChartAxisModel model = new ChartAxisModel();
			model.setName(serialMem.getName());
			model.setNum(serialNumber);
			model.setLeaf(serialMem.isLeaf());
			model.setValue(value);
			model.setDt(metricMember.getDatatype());

			ChartSerialModel serialModel = new ChartSerialModel();
			serialModel.setSerial(serialMem.getName());
			serialModel.setType(chartModel.getType());
			// Each series holds exactly one axis point, labelled with the serial member's name and
			// tagged with the chart type.
			serialModel.setAxisList(Collections.singletonList(model));

			serialModelMap.put(serialNumber, serialModel);
		});

		// New series are appended after any already on the chart; nothing is replaced.
		serValList.addAll(serialModelMap.values());

	}

	@Override
	void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {

		// With no chart configs there is nothing to query, and dtoList is left unchanged.
		if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
			return;
		}

		long modelId = IDUtils.toLong(chartModel.getModel());
		long datasetId = IDUtils.toLong(chartModel.getDataset());

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

		// Each config builds its own dimension map and merges it into the QueryDto obtained for
		// its model, dataset and view map.
		chartModel.getChartConfig().forEach(chartConfig -> {

			JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
			Map<String, Long> viewMap = getViewMap(dimensionViews);
			checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);

			Map<String, Set<String>> queryDim = new HashMap<>(20);

			String serialDim = chartConfig.getSerDim();
			long serialViewId = getViewId(serialDim, dimensionViews);
			if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
				List<Member> members = modelCache.getMember(serialDim, serialViewId, chartModel.getDrillMem(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
				// In drill mode the query asks for the drill member's DIRECTSUB_EXCLUDE members,
				// the same set processChartQueryResult reads.
				Set<String> drillSet = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(members.size()));
				drillSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
			} else {
			// Otherwise each configured member is expanded by its scope, and the numbers are
			// unioned into one set for the serial dimension, so duplicates collapse.
			chartConfig.getSerMems().forEach(memberModel -> {
				List<Member> member = modelCache.getMember(serialDim, serialViewId, memberModel.getNum(), memberModel.getScope());
				Set<String> memberSet = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
				if (queryDim.containsKey(serialDim)) {
					memberSet.addAll(queryDim.get(serialDim));
				}
				Set<String> querySet = queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(memberSet.size()));
				querySet.addAll(memberSet);
			});
			}

			// The config's own dimensions and the filter values are added once the serial
			// dimension is set.
			setOtherDim(chartConfig.getDims(), filterDim, queryDim);
			// 处理未填充的维度 主要针对未有成员选择结果的问题
			checkQueryDim(queryDim, viewMap, modelCache, datasetId);
			QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
			QueryDtoHelper.mergeQueryDim(queryDto, queryDim);

		});

	}

	@Override
	public void buildSplitQueryDim(CustomItem item, List<QueryDto> dtoList) {
		// The split configs are read from the item and handed to the inherited helper, which adds
		// their queries to dtoList. This must run before processQuerySplitResult.
		List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
		processSplitConfig(item, splitConfigs, dtoList);
	}

	@Override
	public void processQuerySplitResult(CustomItem item, List<QueryDto> dtoList) {
		List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
		// The split configs are filled from the query results and then stored back on the item.
		processSplitConfigResult(splitConfigs, dtoList);
		ModelHelper.putSplitConfigs(item, splitConfigs);
	}
}
