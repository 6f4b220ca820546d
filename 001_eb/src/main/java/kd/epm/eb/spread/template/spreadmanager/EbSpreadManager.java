/*
 * Builds sheet layouts from a template model. of() walks each data area, collects its
 * row-dimension numbers and the distinct dimension numbers found across its columns, and wraps
 * these in one MultiAreaManager per area. The resulting list is handed out as stored.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * 由模板生成的表格布局：每个数据区域一个布局；行维度各占一列、列上的维度各占一行，数据从其后开始
 */
public class EbSpreadManager implements IEbSpreadManager {

    private final List<MultiAreaManager> areaManagers;

    public EbSpreadManager(List<MultiAreaManager> areaManagers) {
        this.areaManagers = areaManagers == null ? new ArrayList<>(0) : areaManagers;
    }

    public static EbSpreadManager of(ITemplateModel templateModel) {
        List<MultiAreaManager> managers = new ArrayList<>(4);
        // A null template, or a null area list, gives a manager with no layouts.
        if (templateModel != null && templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
                List<String> rowDims = new ArrayList<>(4);
                for (IPageDimensionEntry e : setting.getRowDimensions()) {
                    rowDims.add(e.getDimension().getNumber());
                }
                List<String> colDims = new ArrayList<>(4);
                for (List<IPageDimensionEntry> col : setting.getColumns()) {
                    for (IPageDimensionEntry e : col) {
                        // A dimension that appears in several columns is kept once, in first-seen
                        // order. Row dimensions are not deduplicated.
                        if (!colDims.contains(e.getDimension().getNumber())) {
                            colDims.add(e.getDimension().getNumber());
                        }
                    }
                }
                // The start point counts row dimensions first, then column dimensions. For
                // example, rows [Account] with columns [Period, Version] give "1:2".
                managers.add(new MultiAreaManager(setting.getAreaRange(), rowDims.size() + ":" + colDims.size(), colDims, rowDims));
            }
        }
        return new EbSpreadManager(managers);
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return areaManagers;
    }
}
