/*
 * Fills bar, line and similar charts by crossing each series member with each category member. In
 * the build phase, each series config adds its expanded series members, its category members when
 * the category dimension differs, and the fixed and filter members to the dto chosen by its view
 * map. In the result phase the same members are expanded again, each cell is completed with none
 * members and read from the query result, and one ChartSerialModel per distinct series number is
 * appended to serVals. A drill member replaces the configured series members and limits both
 * phases to the first config.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 柱状图、折线图、排序柱状图、柱线图：系列维度成员 × 分类维度成员
 */
public class BarLineChartDataService extends AbstractChartDataService implements ISplitDataService {

    public BarLineChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // With no configs nothing is queried; processQueryResult then saves an empty series list
        // for the card.
        if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
            return;
        }
        // All configs of one chart share the chart's model and dataset; only their view maps can
        // differ, and so can the dto they land in.
        long modelId = IDUtils.toLong(chartModel.getModel());
        long datasetId = IDUtils.toLong(chartModel.getDataset());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<ChartConfigModel> configs = chartModel.getChartConfig();
        if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
            // Truncated the same way as in processQueryResult, so both phases see the same
            // configs; the list has at least one config at this point.
            configs = configs.subList(0, 1);
        }
        for (ChartConfigModel chartConfig : configs) {
            JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
            Map<String, Long> viewMap = getViewMap(dimensionViews);
            // Runs for each config because each config can carry its own view map.
            checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);

            Map<String, Set<String>> queryDim = new HashMap<>(20);
            String serialDim = chartConfig.getSerDim();
            Set<String> serialSet = getSerialMembers(modelCache, chartModel, chartConfig, dimensionViews).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            queryDim.computeIfAbsent(serialDim, k -> new HashSet<>(serialSet.size())).addAll(serialSet);

            String catDim = chartConfig.getCatDim();
            // When no category is set, or it equals the series dimension, no category members are
            // queried, and the result phase builds one axis per series member instead.
            if (StringUtils.isNotBlank(catDim) && !catDim.equals(serialDim)) {
                Set<String> catSet = getCategoryMembers(modelCache, chartConfig, dimensionViews).stream()
                        .map(BaseCache::getNumber).collect(Collectors.toSet());
                queryDim.computeIfAbsent(catDim, k -> new HashSet<>(catSet.size())).addAll(catSet);
            }

            // Adds the config's other dimensions and the filter members to the same query map
            // before it is checked.
            setOtherDim(chartConfig.getDims(), filterDim, queryDim);
            checkQueryDim(queryDim, viewMap, modelCache, datasetId);
            // Configs with equal view maps get the same dto, so their dimensions are merged into
            // one query.
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        }
    }

    @Override
    void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig, Map<String, String> fixMemberMap,
                                 Map<MembersKey, BGCell> queryResult) {
        // Model and dataset are read from chartModel, as in the build phase, so the dimension
        // order matches the keys in queryResult.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(chartModel.getModel()));
        List<String> sortedDimList = modelCache.getDimensionList(IDUtils.toLong(chartModel.getDataset())).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());

        List<ChartSerialModel> serValList = chartModel.getSerVals();
        if (serValList == null) {
            serValList = new ArrayList<>(16);
            chartModel.setSerVals(serValList);
        }
        JSONObject dimensionViews = getDimensionView(chartModel, chartConfig);
        String serialDim = chartConfig.getSerDim();
        String catDim = chartConfig.getCatDim();
        // Must apply the same test as buildChartQueryDim, so cells are read only along dimensions
        // that were queried.
        boolean hasCategory = StringUtils.isNotBlank(catDim) && !catDim.equals(serialDim);

        List<Member> serialMembers = getSerialMembers(modelCache, chartModel, chartConfig, dimensionViews);
        List<Member> catMembers = hasCategory ? getCategoryMembers(modelCache, chartConfig, dimensionViews)
                : new ArrayList<>(0);

        // The LinkedHashMap keeps series order and skips a repeated series number; expandMembers
        // already removes duplicates, but a drill result comes straight from the cache.
        Map<String, ChartSerialModel> serialModelMap = new LinkedHashMap<>(serialMembers.size());
        for (Member serialMem : serialMembers) {
            if (serialModelMap.containsKey(serialMem.getNumber())) {
                continue;
            }
            // Capacity is at least 1 because the case with no category still adds one axis.
            List<ChartAxisModel> axisList = new ArrayList<>(Math.max(1, catMembers.size()));
            if (hasCategory) {
                for (Member catMem : catMembers) {
                    // Each cell starts from a fresh copy of the fixed members. For example, fixed
                    // {Metric: m1} with series Entity = E1 and category Period = P1 gives {Metric:
                    // m1, Entity: E1, Period: P1}, and every other dimension is then filled with
                    // its none member.
                    Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
                    queryCellMap.put(serialDim, serialMem.getNumber());
                    queryCellMap.put(catDim, catMem.getNumber());
                    axisList.add(buildAxis(modelCache, dimensionViews, sortedDimList, queryCellMap, catMem, queryResult));
                }
            } else {
                // Without a category, each series gets a single axis named after the series member
                // itself.
                Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
                queryCellMap.put(serialDim, serialMem.getNumber());
                axisList.add(buildAxis(modelCache, dimensionViews, sortedDimList, queryCellMap, serialMem, queryResult));
            }
            if ("sortbar".equals(chartModel.getType())) {
                // For sortbar, axes are ordered by value from high to low, because b is compared
                // against a; a null value counts as 0.
                axisList.sort((a, b) -> compareValue(b.getValue(), a.getValue()));
            }
            ChartSerialModel serialModel = new ChartSerialModel();
            serialModel.setSerial(serialMem.getName());
            serialModel.setNum(serialMem.getNumber());
            serialModel.setType(chartModel.getType());
            serialModel.setAxisList(axisList);
            serialModelMap.put(serialMem.getNumber(), serialModel);
        }
        // Appended after the loop. Each config adds its series to the same list, so a series
        // number that appears in several configs shows up once per config.
        serValList.addAll(serialModelMap.values());
    }

    private ChartAxisModel buildAxis(IModelCacheHelper modelCache, JSONObject dimensionViews, List<String> sortedDimList,
                                     Map<String, String> queryCellMap, Member axisMember,
                                     Map<MembersKey, BGCell> queryResult) {
        // Fills queryCellMap in place, which completes the map before the key is built.
        fillMissMember(queryCellMap, sortedDimList, modelCache);
        Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
        String metricDim = SysDimensionEnum.Metric.getNumber();
        // The data type comes from the metric member in the metric view; getViewId gives 0 when no
        // view is set.
        Member metric = modelCache.getMember(metricDim, getViewId(metricDim, dimensionViews),
                queryCellMap.get(metricDim));

        ChartAxisModel axis = new ChartAxisModel();
        axis.setName(axisMember.getName());
        axis.setNum(axisMember.getNumber());
        axis.setLeaf(axisMember.isLeaf());
        axis.setValue(value);
        axis.setDt(metric == null ? null : metric.getDatatype());
        return axis;
    }

    /**
     * Values are parsed from their string form and compared as doubles; for example, "12.5"
     * against 3 gives a positive result.
     */
    private int compareValue(Object v1, Object v2) {
        double d1 = v1 == null ? 0D : Double.parseDouble(v1.toString());
        double d2 = v2 == null ? 0D : Double.parseDouble(v2.toString());
        return Double.compare(d1, d2);
    }

    private List<Member> getSerialMembers(IModelCacheHelper modelCache, ChartModel chartModel,
                                          ChartConfigModel chartConfig, JSONObject dimensionViews) {
        String serialDim = chartConfig.getSerDim();
        long viewId = getViewId(serialDim, dimensionViews);
        // With a drill member, the series members come from the cache using the DIRECTSUB_EXCLUDE
        // range of that member, and the configured serMems are ignored.
        if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
            return modelCache.getMember(serialDim, viewId, chartModel.getDrillMem(),
                    RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        }
        return ModelHelper.expandMembers(modelCache, serialDim, viewId, chartConfig.getSerMems());
    }

    private List<Member> getCategoryMembers(IModelCacheHelper modelCache, ChartConfigModel chartConfig,
                                            JSONObject dimensionViews) {
        String catDim = chartConfig.getCatDim();
        // Uses the category dimension's own view, which is 0 when none is set.
        return ModelHelper.expandMembers(modelCache, catDim, getViewId(catDim, dimensionViews), chartConfig.getCatMems());
    }

    @Override
    public void buildSplitQueryDim(CustomItem item, List<QueryDto> dtoList) {
        // Split configs are read from the card JSON. A failure marks the card through
        // processSplitConfig instead of throwing.
        List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
        processSplitConfig(item, splitConfigs, dtoList);
    }

    @Override
    public void processQuerySplitResult(CustomItem item, List<QueryDto> dtoList) {
        List<SplitConfig> splitConfigs = ModelHelper.getSplitConfigs(item);
        // Fills value and dt on objects converted from the JSON array; putSplitConfigs writes them
        // back, because without it the card JSON would keep the old values.
        processSplitConfigResult(splitConfigs, dtoList);
        ModelHelper.putSplitConfigs(item, splitConfigs);
    }
}
