/*
 * Static helpers that build the list of merged fetches. getQueryDto finds or creates the QueryDto
 * for a model, dataset and view map, and mergeQueryDim unions a card's dimension members into it;
 * callers get the dto first, then merge into it.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 合并卡片的取数请求
 */
public class QueryDtoHelper {

    private QueryDtoHelper() {
    }

    /**
     * 找到同一体系、数据集、视图的查询，没有则新建并加入列表
     */
    public static QueryDto getQueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap, List<QueryDto> dtoList) {
        // A null view map is matched as empty, the same way the QueryDto constructor stores it, so
        // null and empty requests share one dto.
        Map<String, Long> views = viewMap == null ? new HashMap<>(0) : viewMap;
        for (QueryDto dto : dtoList) {
            if (Objects.equals(dto.getModelId(), modelId) && Objects.equals(dto.getDatasetId(), datasetId)
                    && dto.getViewMap().equals(views)) {
                return dto;
            }
        }
        // The dto gets its own copy of the views, so later changes to the caller's map cannot
        // alter a stored identity.
        QueryDto dto = new QueryDto(modelId, datasetId, new HashMap<>(views));
        dtoList.add(dto);
        return dto;
    }

    /**
     * 把卡片的取数维度并入查询
     */
    public static void mergeQueryDim(QueryDto queryDto, Map<String, Set<String>> queryDim) {
        if (queryDim == null) {
            return;
        }
        queryDim.forEach((dim, members) -> {
            if (members == null) {
                return;
            }
            Set<String> memberSet = queryDto.getQueryDim().computeIfAbsent(dim, k -> new HashSet<>(members.size()));
            // Null members are dropped, and duplicates from several cards collapse into one entry
            // of the set.
            members.stream().filter(Objects::nonNull).forEach(memberSet::add);
        });
    }
}
