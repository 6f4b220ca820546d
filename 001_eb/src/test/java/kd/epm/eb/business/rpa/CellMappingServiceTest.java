/*
 * Tests two parts of the cell-mapping service. The first test saves a sheet row and passes
 * saveMappingCell a set of cell mappings keyed "row#col", one area A1:C4 and that area's float row
 * A3:C3. It then reads back the stored cell record and the sheet's mapping status. The second test
 * checks how isInFloatArea codes cells against a fixed area and its float ranges, and how a
 * workbook's type is taken from the file extension before the workbook is loaded from the
 * attachment file service.
 */
package kd.epm.eb.business.rpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

class CellMappingServiceTest {

    /**
     * Each mapping uses its own cell key as both table code and cell, so every saved entry can be
     * traced to its source cell; for example, "2#2" gives "c2#2".
     */
    private static JSONObject mapping(String code) {
        return new JSONObject().fluentPut("tableCode", code).fluentPut("cell", code);
    }

    /** H2: mapped cells of an area are grouped into g_/f_ blocks around its float row and saved on the sheet */
    @Test
    void saveMappingCellGroupsBlocks() {
        ModelFixture.initContext();
        long scheme = DB.genGlobalLongId();
        DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject("eb_rpa_integration_sheet");
        sheet.set("rpainte", scheme);
        sheet.set("mappingstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        long sheetId = sheet.getLong("id");
        JSONObject cells = new JSONObject();
        // The cells sit in rows 0, 2 and 3 of A1:C4, and row 2 is the float row A3:C3 counted from
        // zero.
        for (String rc : new String[]{"0#0", "0#1", "2#0", "2#2", "3#1"}) {
            cells.put(rc, mapping("c" + rc));
        }
        // Cell 9#9 lies outside A1:C4, so it should appear in no block.
        cells.put("9#9", mapping("outside"));
        MultiAreaManager area = new MultiAreaManager("A1:C4", "0:0", Collections.<String>emptyList(), Collections.<String>emptyList());
        Map<String, List<String>> areaMap = Collections.singletonMap("A1:C4", Collections.singletonList("A3:C3"));
        CellMappingService.saveMappingCell(cells, sheetId, scheme, () -> Collections.singletonList(area), areaMap, "enums");

        JSONObject saved = JSON.parseObject(RpaIntegrationCellDao.getInstance().load(scheme, sheetId).getRefData());
        JSONArray data = saved.getJSONArray("data");
        // Three blocks are expected: g_0 holds the two row-0 cells before the float row, f_1_0
        // holds the float-row cells, and g_2 holds the row-3 cell after it.
        assertEquals(3, data.size());
        assertEquals("g_0", data.getJSONObject(0).getString("key"));
        assertEquals(2, data.getJSONObject(0).getJSONArray("mappings").size());
        assertEquals("f_1_0", data.getJSONObject(1).getString("key"));
        // Inside f_1_0 the mappings keep column order, so 2#2 comes second, after 2#0.
        assertEquals("c2#2", data.getJSONObject(1).getJSONArray("mappings").getJSONObject(1).getString("tableCode"));
        assertEquals("g_2", data.getJSONObject(2).getString("key"));
        // floatIndexMap records which float range each f_ key came from.
        assertEquals("A3:C3", saved.getJSONObject("floatIndexMap").getJSONObject("f_1_0").getString("area"));
        DynamicObject after = RpaIntegrationSheetDao.getInstance().loadSingle(sheetId);
        // Saving the mappings is expected to move the sheet's status from "0" to MAPPING.
        assertEquals(RpaConstants.MappingStatus.MAPPING.getValue(), BusinessDataServiceHelper.loadSingle(sheetId, "eb_rpa_integration_sheet").getString("mappingstatus"));
        assertEquals(sheetId, after.getLong("id"));
    }

    @Test
    void areasAndWorkbooks() throws IOException {
        // The area spans rows 0 to 5 and columns 0 to 3, and its float range A3:D4 is converted by
        // getAreaInt. The expected codes 1 to 4 fix how isInFloatArea classes these four cells;
        // row 6 lies just past the area's last row.
        List<Pair<Integer[], List<Integer[]>>> areas = Collections.singletonList(
                Pair.of(new Integer[]{0, 0, 5, 3}, CellMappingService.getAreaInt(Arrays.asList("A3:D4"))));
        assertEquals(1, CellMappingService.isInFloatArea(2, 1, areas));
        assertEquals(2, CellMappingService.isInFloatArea(3, 3, areas));
        assertEquals(3, CellMappingService.isInFloatArea(5, 0, areas));
        assertEquals(4, CellMappingService.isInFloatArea(6, 0, areas));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            wb.createSheet("S1");
            wb.createSheet("S2");
            wb.write(out);
        }
        // The upper-case .XLSX extension is still recognised as XLSX.
        String url = "/rpa/" + DB.genGlobalLongId() + "/book.XLSX";
        FileServiceFactory.getAttachmentFileService().upload(url, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(RpaConstants.FileType.XLSX, CellMappingService.getWorkbookType(url));
        Workbook read = CellMappingService.getWorkbook(url, CellMappingService.getWorkbookType(url));
        assertEquals("S2", read.getSheetName(1));
        assertEquals(RpaConstants.FileType.XLS, CellMappingService.getWorkbookType("a/b.xls"));
        // An extension other than xls or xlsx raises KDBizException instead of returning a type.
        assertThrows(KDBizException.class, () -> CellMappingService.getWorkbookType("a/b.csv"));
    }
}
