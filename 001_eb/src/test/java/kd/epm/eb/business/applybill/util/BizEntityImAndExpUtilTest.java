/*
 * Checks the Excel import headers that BizEntityImAndExpUtil builds from an apply template's entry
 * columns. It covers one sheet for all visible columns, one sheet per business plan holding only
 * that plan's visible fields, and the error when no column is visible.
 */
package kd.epm.eb.business.applybill.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.junit.jupiter.api.Test;

/** J18: Excel import template headers of an apply template's entry columns. */
class BizEntityImAndExpUtilTest {

    private final BizEntityImAndExpUtil util = BizEntityImAndExpUtil.getInstance();

    /** Columns "title:key:required:visible". */
    private static EntryTemplateConfig config(String... columns) {
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setName("差旅申报");
        List<BaseColumn> list = new ArrayList<>();
        for (String c : columns) {
            // Each column string splits into title, key, required flag and visible flag, where "1"
            // means true; the field name is "f" plus the key.
            String[] p = c.split(":");
            BaseColumn column = new BaseColumn(p[0], p[1], FieldTypeEnum.TextField, "f" + p[1]);
            column.setIsmustinput("1".equals(p[2]));
            column.setCustomVisible("1".equals(p[3]));
            list.add(column);
        }
        config.setEntryColumns(list);
        return config;
    }

    private static String headers(ImportEntity entity) {
        StringBuilder sb = new StringBuilder();
        // Renders each header as index=name|tips, in the sheet header map's iteration order.
        entity.getSheetHeaderMap().forEach((k, h) -> sb.append(k).append('=').append(h.getName()).append('|').append(h.getTips()).append(' '));
        return sb.toString().trim();
    }

    private static TemplateBizPlan.BizPlan plan(String tab, String... fields) {
        TemplateBizPlan.BizPlan plan = new TemplateBizPlan.BizPlan();
        plan.setTabName(tab);
        plan.setFields(new HashSet<>(Arrays.asList(fields)));
        return plan;
    }

    @Test
    void headersOfVisibleColumnsOnePerSheetAndPlan() {
        EntryTemplateConfig config = config("部门:h_1:1:1", "备注:h_2:0:1", "内部:h_3:1:0", "金额:h_4:0:1");

        ImportEntity entity = util.getTemplateData(config);
        assertEquals("差旅申报-关联信息", entity.getTemplateName());
        // Hidden h_3 is left out, and the remaining headers are numbered 0 to 2. Required columns
        // get a leading * and different tips text from optional ones.
        assertEquals("0=*部门|必填项 1=备注|非必填项 2=金额|非必填项", headers(entity));

        List<ImportEntity> sheets = util.getBizTemplateDatas(config, Arrays.asList(plan("差旅", "h_4", "h_3"),
                plan("会议", "h_1", "h_2", "h_9")));
        assertEquals("差旅", sheets.get(0).getSheetName());
        assertEquals("0=金额|非必填项", headers(sheets.get(0)));
        assertEquals("0=*部门|必填项 1=备注|非必填项", headers(sheets.get(1)));
        // No plans give no sheets.
        assertEquals(0, util.getBizTemplateDatas(config, new ArrayList<>()).size());

        // A config whose only column is hidden throws KDBizException instead of returning an empty
        // template.
        assertEquals("未找到可下载模板，请检查模板列配置信息。", assertThrows(KDBizException.class,
                () -> util.getTemplateData(config("内部:h_3:1:0"))).getMessage());
    }
}
