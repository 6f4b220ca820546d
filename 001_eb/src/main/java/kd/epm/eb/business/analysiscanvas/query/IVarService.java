package kd.epm.eb.business.analysiscanvas.query;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 可修改数据的卡片：写入沙盘，并给出覆盖基线的数据
 */
public interface IVarService {

    /**
     * 处理卡片的修改
     *
     * @param calcChangeMembers 本次请求已处理的修改（成员键 -> 值），用于按修改时间去重
     */
    void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
                             Map<String, ValueDto> calcChangeMembers);

    /**
     * @return 数据集id -> (体系id, 修改的单元格)
     */
    Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList);
}
