/*
 * Reads forecast input cells from the OLAP store and picks single values out of the result.
 * queryCurrData builds one query from the model, dataset, view map and requested dimension
 * members. It runs the query against sandbox data when a sandbox id is given and against base data
 * otherwise, then returns the cells keyed by member combination. getCellValue then builds the same
 * kind of key for one cell, looks it up in that map and scales the stored value by a data unit.
 */
package kd.epm.eb.business.forecast;

import com.google.common.base.Stopwatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

public class QueryService {
    private static final Log     log        = LogFactory.getLog(QueryService.class);

    private static final String  LOG_PREFIX = "EB-FORECAST-QUERY";

    /**
     * Holder class: the singleton is created when getInstance first touches InnerClass, and the
     * JVM's class initialization makes that creation thread-safe.
     */
    private static class InnerClass {
        private static final QueryService instance = new QueryService();
    }

    public static QueryService getInstance() {
        return InnerClass.instance;
    }

    private QueryService() {
    }

    public Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList, Map<MembersKey, BGCell> bgCellMap, BigDecimal dataUnit) {
        // Slot 0 of the key array is left null and members fill slots 1 onward in sortedDimList
        // order. The key is used for an equality lookup in bgCellMap, so changing the offset or
        // the order would make lookups miss.
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            if (queryCellMap.containsKey(dimNumber)) {
                keys[i + 1] = queryCellMap.get(dimNumber);
            } else {
                // A dimension absent from queryCellMap falls back to its none member, so callers
                // only name the dimensions they fix.
                Dimension dimension = modelCache.getDimension(dimNumber);
                keys[i + 1] = dimension.getNoneNumber();
            }
        }
        MembersKey membersKey = new MembersKey(keys);
        BGCell bgCell = bgCellMap.get(membersKey);
        // A cell missing from the map yields null, not zero.
        Object value = null;
        if (bgCell != null) {
            value = this.getValueWithDataUnit(dataUnit, bgCell.getValue());
        }
        return value;
    }

    /**
     * Divides the stored value by the unit at four decimals, half up; for example, 12345 with unit
     * 1000 gives 12.3450. A null value or null unit returns the value unchanged. Any value that is
     * not a Long is cast to BigDecimal.
     */
    private Object getValueWithDataUnit(BigDecimal unit, Object value) {
        if (value == null || unit == null) {
            return value;
        }
        if (value instanceof Long) {
            value = BigDecimal.valueOf((Long) value).divide(unit, 4, RoundingMode.HALF_UP);
        } else {
            value = ((BigDecimal) value).divide(unit, 4, RoundingMode.HALF_UP);
        }
        return value;
    }

    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Long sandboxId , Map<String, Set<String>> queryDim, Map<String, Long> viewMap) {
        Stopwatch totalStopwatch = Stopwatch.createStarted();

        // 构建查询参数
        kd.epm.eb.business.analysiscanvas.query.QueryService queryService = kd.epm.eb.business.analysiscanvas.query.QueryService.getInstance();
        List<QueryDto> queryList = new ArrayList<>(1);
        // The list starts empty and is read back at index 0 after the query, so the DTO has to end
        // up in it through this call.
        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, queryList);
        // Adds the caller's requested members per dimension to the query.
        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);

        // 查询 current 数据
        if (IDUtils.isNotEmptyLong(sandboxId)) {
            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(sandboxId);
            queryService.querySandboxData(canvasBox, queryList, null);
        } else {
            queryService.queryBaseData(queryList, null);
        }
        // Only the first query's result is returned, matching the single DTO built above.
        Map<MembersKey, BGCell> result = queryList.get(0).getQueryResult();
        log.info("{} querySampleData modelId:{} datasetId:{} dataSize:{} cost:{}ms", LOG_PREFIX, modelId, datasetId, result.size(), totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        return result;
    }
}
