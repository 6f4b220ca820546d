/*
 * Read-only view of one data area in a template: its range, its floating rows, its row dimensions
 * and the dimension entries of each data column.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 模板中的一个数据区域的设置：区域范围、浮动行、行维度与各数据列的维度
 */
public interface IMultiAreaSetting {

    /**
     * 区域范围，如 A1:D9
     */
    String getAreaRange();

    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    /**
     * 行维度
     */
    List<IPageDimensionEntry> getRowDimensions();

    /**
     * 数据列，每列为该列上的维度
     */
    List<List<IPageDimensionEntry>> getColumns();
}
