package kd.epm.eb.business.applybill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.junit.jupiter.api.Test;

/** J18: Excel import template headers of an apply template's entry columns. */
class BizEntityImAndExpUtilTest {

    private static BaseColumn column(String title, String key, boolean required, boolean visible) {
        BaseColumn c = new BaseColumn(title, key, FieldTypeEnum.TextField, "f" + key);
        c.setIsmustinput(required);
        c.setCustomVisible(visible);
        return c;
    }

    private static EntryTemplateConfig config(BaseColumn... columns) {
        EntryTemplateConfig config = new EntryTemplateConfig();
        config.setName("差旅申报");
        config.setEntryColumns(new ArrayList<>(Arrays.asList(columns)));
        return config;
    }

    private static Map<String, String> headers(ImportEntity entity) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, Header> e : entity.getSheetHeaderMap().entrySet()) {
            map.put(e.getKey(), e.getValue().getName() + "|" + e.getValue().getTips());
        }
        return map;
    }

    @Test
    void templateHeadersOfVisibleColumns() {
        EntryTemplateConfig config = config(column("部门", "h_1", true, true), column("备注", "h_2", false, true),
                column("内部", "h_3", true, false), column("金额", "h_4", false, true));

        ImportEntity entity = BizEntityImAndExpUtil.getInstance().getTemplateData(config);

        assertEquals("差旅申报-关联信息", entity.getTemplateName());
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("0", "*部门|必填项");
        expected.put("1", "备注|非必填项");
        expected.put("2", "金额|非必填项");
        assertEquals(expected, headers(entity));

        EntryTemplateConfig hidden = config(column("内部", "h_3", true, false));
        assertEquals("未找到可下载模板，请检查模板列配置信息。", assertThrows(KDBizException.class,
                () -> BizEntityImAndExpUtil.getInstance().getTemplateData(hidden)).getMessage());
    }

    @Test
    void oneSheetPerBusinessPlanWithItsFields() {
        EntryTemplateConfig config = config(column("部门", "h_1", true, true), column("备注", "h_2", false, true),
                column("内部", "h_3", true, false), column("金额", "h_4", false, true));
        List<TemplateBizPlan.BizPlan> plans = Arrays.asList(plan("差旅", "h_4", "h_3"), plan("会议", "h_1", "h_2", "h_9"));

        List<ImportEntity> sheets = BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(config, plans);

        assertEquals(2, sheets.size());
        assertEquals("差旅", sheets.get(0).getSheetName());
        assertEquals("{0=金额|非必填项}", headers(sheets.get(0)).toString());
        assertEquals("{0=*部门|必填项, 1=备注|非必填项}", headers(sheets.get(1)).toString());
        assertEquals(0, BizEntityImAndExpUtil.getInstance().getBizTemplateDatas(config, new ArrayList<>()).size());
    }

    private static TemplateBizPlan.BizPlan plan(String tab, String... fields) {
        TemplateBizPlan.BizPlan plan = new TemplateBizPlan.BizPlan();
        plan.setTabName(tab);
        plan.setFields(new HashSet<>(Arrays.asList(fields)));
        return plan;
    }
}
