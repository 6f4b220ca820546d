/*
 * Data to save: user, business model, dataset, dimension order and cells, with check validating
 * the required parts.
 */
package kd.epm.eb.olap.api.metadata;

import java.util.List;

/**
 * 要保存的多维数据：用户、业务模型、数据集、维度顺序和单元格
 */
public interface IOlapData {

    Long getUserId();

    Long getBusModelId();

    Long getDatasetId();

    String[] getDimensions();

    List<IKDCell> getCells();

    /** 用户、数据集和维度都有值 */
    boolean check();
}
