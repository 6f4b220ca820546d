/*
 * Runs the merged queries held in QueryDto objects and stores each result on its dto as a map from
 * MembersKey to cell. Base data is queried directly. Sandbox data is queried one dto at a time,
 * with an analysis context on OlapContext that points at the canvas box's analysis dataset; the
 * context is cleared after each dto. Both paths share query, which builds keys with
 * ModelHelper.transToMembersKey in dataset dimension order, so later lookups must use that same
 * order.
 */
package kd.epm.eb.business.analysiscanvas.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.MapUtils;

/**
 * 执行卡片合并后的查询：基线从预算数据集取数，沙盘从视界对应的分析立方体取数
 */
public class QueryService {

    private static final Log log = LogFactory.getLog(QueryService.class);

    /**
     * A holder class: the single instance is created when getInstance first touches it.
     */
    private static class InnerClass {
        private static final QueryService instance = new QueryService();
    }

    public static QueryService getInstance() {
        return InnerClass.instance;
    }

    private QueryService() {
    }

    /**
     * 查询基线（现场）数据
     */
    public void queryBaseData(List<QueryDto> dtoList, Options options) {
        for (QueryDto dto : dtoList) {
            query(dto, options);
        }
    }

    /**
     * 查询沙盘数据
     */
    public void querySandboxData(AnalysisCanvasBox canvasBox, List<QueryDto> dtoList, Options options) {
        for (QueryDto dto : dtoList) {
            // Each dto can target a different dataset, so the analysis dataset and context are
            // resolved again for every dto.
            AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(
                    canvasBox.getCanvasId(), canvasBox.getId(), dto.getDatasetId());
            try {
                OlapContext.setAnalysisContext(new AnalysisContext(canvasDataset.getAnalysisCubeId(),
                        canvasBox.getCanvasId(), canvasBox.getId(), canvasDataset.getSeq()));
                query(dto, options);
            } finally {
                // Runs even when query throws, so the context of one dto never carries over to
                // later calls.
                OlapContext.clearAnalysisContext();
            }
        }
    }

    private void query(QueryDto dto, Options options) {
        // The result map is set before the empty check, so a dto with no query dimensions still
        // ends with an empty, non-null map that readers can look up.
        Map<MembersKey, BGCell> result = new HashMap<>(16);
        dto.setQueryResult(result);
        if (MapUtils.isEmpty(dto.getQueryDim())) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dto.getModelId());
        List<String> sortedDimList = modelCache.getDimensionList(dto.getDatasetId()).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        QueryRequest request = new QueryRequest(dto.getModelId(), dto.getDatasetId(), dto.getQueryDim());
        List<BGCell> cells = OlapManager.getInstance().queryList(request);
        for (BGCell cell : cells) {
            // A dimension missing from a cell's member map gets its none member in the key, the
            // same way fillMissMember completes the lookup maps.
            result.put(ModelHelper.transToMembersKey(cell.getMemberMap(), sortedDimList, modelCache), cell);
        }
        // options is only logged here; it does not change the request.
        log.info("analysis canvas query modelId:{} datasetId:{} options:{} size:{}", dto.getModelId(),
                dto.getDatasetId(), options, result.size());
    }
}
