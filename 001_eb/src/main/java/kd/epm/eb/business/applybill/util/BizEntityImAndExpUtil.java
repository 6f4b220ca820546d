/*
 * Builds import template descriptions from an apply template's entry columns. getColumns keeps
 * only columns whose isFinalVisible is true and throws a business exception when none remain.
 * getTemplateData puts every such column into one sheet. getBizTemplateDatas makes one sheet per
 * business plan, named by the plan's tab and holding only the columns whose keys are in that
 * plan's fields. In both, header keys are zero-based positions written as strings. A required
 * column gets a leading asterisk and the required tip; every other column gets the not-required
 * tip.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

public class BizEntityImAndExpUtil {
    /**
     * Stateless eager singleton shared by all callers.
     */
    private static final BizEntityImAndExpUtil instance = new BizEntityImAndExpUtil();

    public static BizEntityImAndExpUtil getInstance() {
        return instance;
    }

    /**
     * 触发下载数据模板
     *
     * @return ImportEntity
     */
    public ImportEntity getTemplateData(EntryTemplateConfig config) {
        ImportEntity importData = new ImportEntity();
        importData.setTemplateName(ResManager.loadResFormat("%1-关联信息", "BizEntityImAndExpUtil_4", "epm-eb-business", config.getName()));
        importData.setSheetTitle("Kingdee");
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "BizEntityImAndExpUtil_0", "epm-eb-business"));
        Map<String, Header> sheetHeaderMap = importData.getSheetHeaderMap();
        // getColumns throws when no column is visible, so a returned template always has at least
        // one header.
        List<BaseColumn> columns = getColumns(config);
        // Positions count only visible columns, so hidden ones leave no gaps. For example, columns
        // A (hidden), B, C (required) give "0" to B and "1" to "*C".
        for (int i = 0; i < columns.size(); i++) {
            BaseColumn baseColumn = columns.get(i);
            String columnName = baseColumn.getTitle();
            String tips = ResManager.loadKDString("非必填项", "BizEntityImAndExpUtil_1", "epm-eb-business");
            if (baseColumn.getIsmustinput()) {
                columnName = "*" + columnName;
                tips = ResManager.loadKDString("必填项", "BizEntityImAndExpUtil_2", "epm-eb-business");
            }
            sheetHeaderMap.put(String.valueOf(i), new Header(columnName, tips));
        }

        return importData;
    }

    /**
     * 按业务方案拆分sheet创建模板数据
     */
    public List<ImportEntity> getBizTemplateDatas(EntryTemplateConfig config, List<TemplateBizPlan.BizPlan> bizplans) {
        List<ImportEntity> result = new ArrayList<>(16);
        // Returns before getColumns is reached, so an empty plan list yields an empty result even
        // when no column is visible.
        if (bizplans.isEmpty()) {
            return result;
        }
        for (TemplateBizPlan.BizPlan bizplan : bizplans) {
            ImportEntity importData = new ImportEntity();
            // The entity is added before it is filled; the header puts below go into the same
            // object, so the list sees them.
            result.add(importData);
            importData.setSheetName(bizplan.getTabName());
            importData.setTemplateName(ResManager.loadResFormat("%1-关联信息", "BizEntityImAndExpUtil_4", "epm-eb-business", config.getName()));
            importData.setSheetTitle("Kingdee");
            importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "BizEntityImAndExpUtil_0", "epm-eb-business"));
            Map<String, Header> sheetHeaderMap = importData.getSheetHeaderMap();
            // Columns are fetched again for each plan, and each call throws if none is visible.
            List<BaseColumn> columns = getColumns(config);
            Set<String> fields = bizplan.getFields();
            columns.stream().filter(s -> fields.contains(s.getKey())).collect(Collectors.toList());
            // The counter advances only for columns in the plan, so each sheet's keys run from "0"
            // without gaps. For example, visible a, b, c with plan fields {a, c} give "0" to a and
            // "1" to c.
            int i = 0;
            for (BaseColumn baseColumn : columns) {
                String key = baseColumn.getKey();
                // A column is matched to the plan by its key, and the plan's field set decides
                // which columns appear on the sheet.
                if (bizplan.getFields().contains(key)) {
                    String columnName = baseColumn.getTitle();
                    String tips = ResManager.loadKDString("非必填项", "BizEntityImAndExpUtil_1", "epm-eb-business");
                    if (baseColumn.getIsmustinput()) {
                        columnName = "*" + columnName;
                        tips = ResManager.loadKDString("必填项", "BizEntityImAndExpUtil_2", "epm-eb-business");
                    }
                    sheetHeaderMap.put(String.valueOf(i), new Header(columnName, tips));
                    i++;
                }
            }
        }
        return result;
    }

    public List<BaseColumn> getColumns(EntryTemplateConfig config) {
        List<BaseColumn> entryColumns = config.getEntryColumns();
        List<BaseColumn> columns = entryColumns.stream().filter(BaseColumn::isFinalVisible).
                collect(Collectors.toList());
        // An empty visible list is treated as a configuration error rather than returned.
        if (columns.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到可下载模板，请检查模板列配置信息。", "BizEntityImAndExpUtil_3", "epm-eb-business"));
        }
        return columns;
    }
}
