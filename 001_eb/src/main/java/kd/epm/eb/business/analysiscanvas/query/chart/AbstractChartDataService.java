/*
 * A template for chart card data. buildQueryDim reads each card's ChartModel, collects the filter
 * selectors that apply to it, and lets the subclass add query dimensions to the shared dto list;
 * an AnalysisCanvasException marks only that card with a code and message. processQueryResult
 * skips cards that are not successful and resets their series values. For each series config it
 * finds the dto by model, dataset and view map, builds the fixed members, and lets the subclass
 * turn the results into series before saving the model. The split-config helpers run the same two
 * phases for separately fetched cells.
 */
package kd.epm.eb.business.analysiscanvas.query.chart;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitConfig;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 图表卡片的取数模板：每组系列配置单独构造查询，并由子类把结果转换为系列值
 */
public abstract class AbstractChartDataService extends AbstractDataService {

    public AbstractChartDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Implementations must register dimensions with the same model id, dataset id and view map
     * that processQueryResult later uses to find the dto; otherwise the lookup there misses the
     * merged dimensions.
     */
    abstract void buildChartQueryDim(ChartModel chartModel, Map<String, String> filterDim, List<QueryDto> dtoList,
                                     AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    abstract void processChartQueryResult(ChartModel chartModel, ChartConfigModel chartConfig,
                                          Map<String, String> fixMemberMap, Map<MembersKey, BGCell> queryResult);

    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            try {
                ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
                buildChartQueryDim(chartModel, filterDim, dtoList, optType, calcParam);
            } catch (AnalysisCanvasException e) {
                // The code defaults to 1 when the exception carries none; in the result phase, a
                // card whose isSuccess is false is skipped.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item -> {
            if (!item.isSuccess()) {
                return;
            }
            ChartModel chartModel = ModelHelper.getModel(item, ChartModel.class);
            // Resets serVals so values from an earlier run are not kept; subclasses append to this
            // new list.
            chartModel.setSerVals(new ArrayList<>(16));
            if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
                // Even with no configs, the reset and empty series list is saved back to the card.
                ModelHelper.updateModel(item, chartModel);
                return;
            }
            Long modelId = IDUtils.toLong(chartModel.getModel());
            Long datasetId = IDUtils.toLong(chartModel.getDataset());
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            List<ChartConfigModel> configs = chartModel.getChartConfig();
            if (StringUtils.isNotBlank(chartModel.getDrillMem())) {
                // 下钻时只按第一组系列配置取数
                configs = configs.subList(0, 1);
            }
            for (ChartConfigModel chartConfig : configs) {
                // This view map must match the one built in the build phase, so that getQueryDto
                // returns the dto that holds the merged dimensions.
                Map<String, Long> viewMap = getViewMap(getDimensionView(chartModel, chartConfig));
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                Map<String, String> fixMemberMap = genFixMemberMap(chartConfig.getDims(), filterDim);
                setRelQueryFixMember(optType, fixMemberMap, calcParam);
                processChartQueryResult(chartModel, chartConfig, fixMemberMap, queryDto.getQueryResult());
            }
            ModelHelper.updateModel(item, chartModel);
        });
    }

    /**
     * 系列配置的维度视图优先，其次为图表的维度视图
     */
    protected JSONObject getDimensionView(ChartModel chartModel, ChartConfigModel chartConfig) {
        // A non-empty config view map is used on its own and is not merged with the chart's. A
        // config that lists one dimension's view therefore drops the chart's views for all other
        // dimensions. The method never returns null.
        if (chartConfig != null && MapUtils.isNotEmpty(chartConfig.getDimensionViews())) {
            return chartConfig.getDimensionViews();
        }
        JSONObject views = chartModel.getDimensionViews();
        return views == null ? new JSONObject() : views;
    }

    /**
     * 分割配置的取数维度
     */
    protected void processSplitConfig(CustomItem item, List<SplitConfig> splitConfigs, List<QueryDto> dtoList) {
        if (CollectionUtils.isEmpty(splitConfigs)) {
            return;
        }
        // One exception stops the card's remaining configs and marks the card; dimensions from
        // configs merged before the failure stay in dtoList.
        try {
            for (SplitConfig splitConfig : splitConfigs) {
                if (MapUtils.isEmpty(splitConfig.getMems())) {
                    continue;
                }
                long modelId = IDUtils.toLong(splitConfig.getModel());
                long datasetId = IDUtils.toLong(splitConfig.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Map<String, Long> viewMap = getViewMap(splitConfig.getDimensionViews());

                Map<String, Set<String>> queryDim = new HashMap<>(16);
                // Each dimension gets a one-member set; for example, {Metric: "m1"} becomes
                // {Metric: ["m1"]}.
                splitConfig.getMems().forEach((dim, mem) -> queryDim.computeIfAbsent(dim, k -> new HashSet<>(1)).add(mem));
                // Runs before merging, so if it throws, this config has added nothing to the
                // shared dto.
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            }
        } catch (AnalysisCanvasException e) {
            item.setCode(e.getCode() != null ? e.getCode() : 1);
            item.setMsg(e.getMessage());
        }
    }

    /**
     * 把查询结果填回分割配置
     */
    protected void processSplitConfigResult(List<SplitConfig> splitConfigs, List<QueryDto> dtoList) {
        // Uses the same model, dataset and view map as processSplitConfig to find the same dto.
        // Configs with empty mems were never queried and keep their earlier value.
        if (CollectionUtils.isEmpty(splitConfigs)) {
            return;
        }
        for (SplitConfig splitConfig : splitConfigs) {
            if (MapUtils.isEmpty(splitConfig.getMems())) {
                continue;
            }
            long modelId = IDUtils.toLong(splitConfig.getModel());
            long datasetId = IDUtils.toLong(splitConfig.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewMap = getViewMap(splitConfig.getDimensionViews());
            List<String> sortedDimList = modelCache.getDimensionList(datasetId).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toList());

            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            // Works on a copy, so filling the missing dimensions does not change the mems that are
            // saved back.
            Map<String, String> queryCellMap = new HashMap<>(splitConfig.getMems());
            fillMissMember(queryCellMap, sortedDimList, modelCache);
            // The value is read with a key built in dataset dimension order, which matches how
            // QueryService keyed the results.
            splitConfig.setValue(getCellValue(modelCache, queryCellMap, sortedDimList, queryDto.getQueryResult()));

            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            // Unlike ModelHelper.getMetricType, this lookup uses the config's metric view, and
            // passes a null view id when none is set. dt is left unchanged when the metric is not
            // found.
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(),
                    viewMap.get(SysDimensionEnum.Metric.getNumber()), metricNumber);
            if (metric != null) {
                splitConfig.setDt(metric.getDatatype());
            }
        }
    }
}
