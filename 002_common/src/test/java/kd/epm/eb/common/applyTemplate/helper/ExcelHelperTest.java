/*
 * Exercises ExcelHelper's import template for business-plan dimension ranges.
 * createImportTemplateNew lays out the columns from dimension configs and from
 * column-to-plan-table relations. createExportXssfWorkNew writes a range sheet plus a relation
 * sheet. downloadExcel puts the workbook into the temp file cache and queues a download action on
 * the view. The older createImportTemplate and createExportXssfWork pair builds a single-sheet
 * workbook with no relations.
 */
package kd.epm.eb.common.applyTemplate.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.testkit.ModelFixture;

class ExcelHelperTest {

    /**
     * Builds a dimension config from the fixture's dimension id for the given number and a use
     * type.
     */
    private static ApplyTemplateDimCfgEntity dim(ModelFixture f, String number, DimUseTypeEnum use) {
        ApplyTemplateDimCfgEntity cfg = new ApplyTemplateDimCfgEntity();
        cfg.setDimid(f.dimId(number));
        cfg.setUsetype(use.getValue());
        return cfg;
    }

    private static BizTableConfig table(String number, String name) {
        BizTableConfig t = new BizTableConfig("tab_" + number);
        t.setTabNumber(number);
        t.setTabName(name);
        return t;
    }

    /**
     * Reads a row's first cols cells as strings; row and column indexes are 0-based.
     */
    private static List<String> row(XSSFSheet sheet, int rowIndex, int cols) {
        List<String> values = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            values.add(ExcelHelper.getCellValue(sheet, rowIndex, c));
        }
        return values;
    }

    @Test
    void businessPlanRangeTemplateIsExportedWithItsRelationSheet() throws Exception {
        ModelFixture f = ModelFixture.create();
        // Only the BUSINESS_PLAN dimensions, Account and Project, get code and name columns.
        // Entity, as MAIN_BUDGET, adds no column to the header.
        List<ApplyTemplateDimCfgEntity> dims = Arrays.asList(dim(f, "Account", DimUseTypeEnum.BUSINESS_PLAN),
                dim(f, "Entity", DimUseTypeEnum.MAIN_BUDGET), dim(f, "Project", DimUseTypeEnum.BUSINESS_PLAN));
        HashMap<String, List<BizTableConfig>> relations = new LinkedHashMap<>();
        relations.put("amount", Arrays.asList(table("BP01", "Plan 1"), table("BP02", "Plan 2")));
        HashMap<String, String> columns = new LinkedHashMap<>();
        columns.put("amount", "Amount");

        DimRangeImportTemplate template = ExcelHelper.createImportTemplateNew(dims, relations, columns);
        // The header row has seven cells at indexes 0 to 6, and getMaxCol returns 6.
        assertEquals(6, template.getMaxCol());
        XSSFWorkbook wb = ExcelHelper.createExportXssfWorkNew(template, columns);
        XSSFSheet ranges = wb.getSheet("sheet1");
        // Row 0 holds the title, row 1 the legend and row 2 the header.
        assertEquals("关联业务计划范围模板", ExcelHelper.getCellValue(ranges, 0, 0));
        assertEquals(Arrays.asList("*主表预算信息", "*业务计划表编码", "*成员编码(Account)", "成员名称(科目)",
                "*成员编码(Project)", "成员名称(Project)", "*状态"), row(ranges, 2, 7));
        assertEquals("红色*必填", ExcelHelper.getCellValue(ranges, 1, 0));
        assertNotNull(ranges.getRow(2).getCell(1).getCellComment());
        // The range sheet carries two data validations.
        assertEquals(2, ranges.getDataValidations().size());
        XSSFSheet relationSheet = wb.getSheet("sheet2");
        // Relation rows start at row 2, one per related plan table, with the column shown as
        // name[key], e.g. Amount[amount].
        assertEquals(Arrays.asList("Amount[amount]", "BP01", "Plan 1"), row(relationSheet, 2, 3));
        assertEquals(Arrays.asList("Amount[amount]", "BP02", "Plan 2"), row(relationSheet, 3, 3));

        FormView view = new FormView(new FormShowParameter(), null);
        ExcelHelper.downloadExcel(wb, template.getFileName(), view);
        // The first client action is the download; its "p" value is the key of the file in the
        // temp file cache.
        Map<String, Object> action = view.getService(IClientViewProxy.class).getActions().get(0);
        assertEquals("download", action.get("a"));
        // Reopening the cached bytes checks that a readable workbook with the same header was
        // stored.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) action.get("p"));
             XSSFWorkbook back = new XSSFWorkbook(in)) {
            assertEquals("*状态", ExcelHelper.getCellValue(back.getSheet("sheet1"), 2, 6));
        }

        // The old template has no relation sheet. Its Project code column still sits at index 4,
        // and the workbook has a single sheet.
        DimRangeImportTemplate old = ExcelHelper.createImportTemplate(dims);
        assertNull(old.getRelationshipSheet());
        XSSFWorkbook oldWb = ExcelHelper.createExportXssfWork(old);
        assertEquals("*成员编码(Project)", ExcelHelper.getCellValue(oldWb.getSheet("sheet1"), 2, 4));
        assertEquals(1, oldWb.getNumberOfSheets());
    }
}
