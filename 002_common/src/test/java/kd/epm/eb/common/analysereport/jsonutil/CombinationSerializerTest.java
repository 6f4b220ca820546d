/*
 * Tests the JSON round trip of an order function's sort and layout steps through the export and
 * import contexts held by CommonUtils. With an export context, mapped combination and condition
 * ids are written as their numbers. On import, each number read becomes a small index, and the
 * import context records which number each index stands for. Without contexts, raw ids pass
 * through unchanged. The file also checks that an import-log row cuts long texts to their column
 * limits.
 */
package kd.epm.eb.common.analysereport.jsonutil;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.analysereport.pojo.condition.Condition;
import kd.epm.eb.common.analysereport.pojo.fileimport.RptVarImportLog;
import kd.epm.eb.common.analysereport.pojo.functions.OrderFunction;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.utils.CommonUtils;

import static kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayoutTest.*;

class CombinationSerializerTest {

    /**
     * All ids are offsets from this base. ID+999 has no entry in any export map, so it shows how
     * unmapped ids are handled.
     */
    private static final long ID = 1_700_000_000_000_000_000L;

    @AfterEach
    void clear() {
        // Contexts are removed after each test so that one test's mappings cannot leak into the
        // next.
        CommonUtils.removeVarExportContext();
        CommonUtils.removeVarImportContext();
    }

    /**
     * Builds a sort step with way "3" and accord ID+102. It has two rows: the second carries only
     * a left value, ID+999, and the sign "<". Then it builds a layout step with amount 10 showing
     * a dim group, a condition and a text.
     */
    private static OrderFunction function() {
        Condition second = row(ID + 999L, null);
        second.setCompareSign("<");
        OrderFunction fn = new OrderFunction();
        fn.putStep(sort("3", ID + 102L, row(ID + 101L, ID + 102L), second));
        fn.putStep(layout(10, field(FieldTypeEnum.DIMGROUP, String.valueOf(ID + 101L)),
                field(FieldTypeEnum.CONDITION, String.valueOf(ID + 201L)), field(FieldTypeEnum.TEXT, "总计")));
        return fn;
    }

    @Test
    void exportsIdsAsNumbersAndImportsNumbersAsPlaceholders() {
        VarExportContext export = new VarExportContext();
        export.getCombinationIdNumbMap().put(ID + 101L, "C_SALES");
        export.getCombinationIdNumbMap().put(ID + 102L, "C_COST");
        export.getConditionIdNumbMap().put(ID + 201L, "J_BIG");
        CommonUtils.putVarExportContext(export);
        String exported = function().getStepDataStr();
        // Removed before import so that setStepData sees only the import context.
        CommonUtils.removeVarExportContext();

        assertTrue(exported.contains("\"sortAccord\":\"C_COST\""), exported);
        assertTrue(exported.contains("\"leftVal\":\"C_SALES\"") && exported.contains("\"rightVal\":\"C_COST\""), exported);
        // The unmapped ID+999 is written as its id string, and a null right value stays a JSON
        // null.
        assertTrue(exported.contains("\"leftVal\":\"" + (ID + 999L) + "\"") && exported.contains("\"rightVal\":null"), exported);
        assertTrue(exported.contains("\"showField\":\"C_SALES\"") && exported.contains("\"showField\":\"J_BIG\""), exported);
        assertTrue(exported.contains("\"showField\":\"总计\""), exported);

        VarImportContext imp = new VarImportContext();
        CommonUtils.putVarImportContext(imp);
        OrderFunction back = new OrderFunction();
        back.setStepData(exported);
        SortWay sort = back.getSortWay();
        // Indexes are given in read order and a repeated number gets a new index. C_COST from
        // sortAccord gets 1, C_SALES gets 2, C_COST again gets 3, and the string ID+999 gets 4.
        assertEquals(1L, sort.getSortAccord().longValue());
        Condition first = sort.getSortCondition().getConditionList().get(0);
        assertEquals(2L, first.getLeftVal().longValue());
        assertEquals(3L, first.getRightVal().longValue());
        // A null right value stays null and takes no index.
        assertEquals(null, sort.getSortCondition().getConditionList().get(1).getRightVal());
        assertEquals(Arrays.asList("C_COST", "C_SALES", "C_COST", String.valueOf(ID + 999L)),
                Arrays.asList(imp.getIndexNumberMap("eb_dimcombinationentity").get(1L), imp.getIndexNumberMap("eb_dimcombinationentity").get(2L),
                        imp.getIndexNumberMap("eb_dimcombinationentity").get(3L), imp.getIndexNumberMap("eb_dimcombinationentity").get(4L)));
        assertEquals(10, back.getShowLayout().getShowAmount());
    }

    @Test
    void keepsRawIdsWithoutContextAndCutsLogTexts() {
        String raw = function().getStepDataStr();
        // Without a context, sortAccord is written as a JSON number, while showField stays a
        // quoted string of the id.
        assertTrue(raw.contains("\"sortAccord\":" + (ID + 102L)) && raw.contains("\"showField\":\"" + (ID + 101L) + "\""), raw);
        OrderFunction back = new OrderFunction();
        back.setStepData(raw);
        assertEquals(ID + 102L, back.getSortWay().getSortAccord().longValue());
        assertEquals(ID + 999L, back.getSortWay().getSortCondition().getConditionList().get(1).getLeftVal().longValue());
        assertFalse(back.getShowLayout().getFieldLayoutList().isEmpty());

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append("0123456789");
        }
        // 300 copies of ten digits make 3000 characters. The row keeps 255 of them for the
        // variable number and 2000 for the reason.
        DynamicObject log = RptVarImportLog.toDynamicObject(1L, 2L, longText.toString(), "名称", "v_combination", true, false, longText.toString());
        assertEquals(255, log.getString("varnumber").length());
        assertEquals(2000, log.getString("reason").length());
        // With the two flags passed as true and false, the row stores import type "2" and status
        // "0".
        assertEquals("2", log.getString("importtype"));
        assertEquals("0", log.getString("importstatus"));
        assertEquals("名称", log.getString("varname"));
    }
}
