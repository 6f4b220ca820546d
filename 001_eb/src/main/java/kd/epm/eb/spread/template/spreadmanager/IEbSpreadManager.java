/*
 * Exposes the per-area layouts of a sheet, one MultiAreaManager for each data area.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

/**
 * 表格的布局管理：各数据区域的布局
 */
public interface IEbSpreadManager {

    List<MultiAreaManager> getMultiAreaManager();
}
