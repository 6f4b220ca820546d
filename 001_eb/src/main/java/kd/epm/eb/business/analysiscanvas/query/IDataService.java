/*
 * A two-phase contract for card data. buildQueryDim adds each card's needed members to the shared
 * dtoList before the query runs. processQueryResult reads the results back from the same dtoList
 * afterwards and fills the card models, so both calls must get the same lists.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;

/**
 * 卡片的取数：先收集取数维度，查询后再把结果填回卡片模型
 */
public interface IDataService {

    void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                       AnalysisCanvasConstants.OptType optType, JSONObject calcParam);

    void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                            AnalysisCanvasConstants.OptType optType, JSONObject calcParam);
}
