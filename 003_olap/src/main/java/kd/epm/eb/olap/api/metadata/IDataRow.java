package kd.epm.eb.olap.api.metadata;

import java.util.Map;

/**
 * 报表的数据行：行上的维度成员和期间偏移设置
 */
public interface IDataRow {

    /** key:维度编码 value:成员编码 */
    Map<String, String> getMetas();

    /** 期间偏移（如 Y-1、M+2），没有时为空 */
    String getLead();
}
