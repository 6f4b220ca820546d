/*
 * Tests the column formula parser. ExpressionParseHelper.parse builds an expression that is
 * evaluated against an ExpressionContext. The contexts used are an array row with a column index,
 * a map, a spreadsheet row and a general ledger row. The tests cover precedence, left association,
 * null and zero handling, division by zero, a scale of ten decimal places, rejection of malformed
 * text, and currency scaling by a unit.
 */
package kd.epm.eb.common.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class ExpressionParseHelperTest {

    private static BigDecimal eval(String formula, ExpressionContext ctx) throws Exception {
        return ExpressionParseHelper.parse(formula).interpret(ctx);
    }

    /**
     * Maps col_a, col_b and col_c to positions 0, 1 and 2 of the given values.
     */
    private static ExpressionContextNoPage row(Object... values) {
        Map<String, Integer> index = new HashMap<>();
        index.put("col_a", 0);
        index.put("col_b", 1);
        index.put("col_c", 2);
        return new ExpressionContextNoPage(values, index);
    }

    @Test
    void parsesAndEvaluatesColumnFormulaOverRows() throws Exception {
        // 2 * ("4" - 1.5) = 5, so numeric text is parsed, and the unused null does no harm.
        assertEquals(0, new BigDecimal("5").compareTo(eval("[\"col_a\"]*([\"col_b\"]-1.5)", row(2, "4", null))));
        assertEquals(0, new BigDecimal("-4.5").compareTo(eval("[\"col_a\"]*([\"col_b\"]-1.5)", row("3", 0, 7))));
        // 2 + 5 * 2 = 12, so multiplication binds tighter than addition.
        assertEquals(0, new BigDecimal("12").compareTo(eval("[\"col_a\"]+[\"col_c\"]*2", row(2, 0, 5))));
        // A null cell counts as zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(eval("[\"col_c\"]*3", row(1, 2, null))));
        // Non-numeric text in an array row throws KDBizException.
        assertThrows(KDBizException.class, () -> eval("[\"col_a\"]+1", row("n/a", 0, 0)));
    }

    @Test
    void associatesPlusMinusLeftAndAcceptsZero() throws Exception {
        ExpressionContext ctx = row(1, 2, 3);
        // Left association gives 5 - 3 + 1 = 3, not 1; likewise 8 - 4 - 2 = 2, not 6, and 8 / 2 /
        // 2 = 2, not 8.
        assertEquals(0, new BigDecimal("3").compareTo(eval("5-3+1", ctx)));
        assertEquals(0, new BigDecimal("2").compareTo(eval("8-4-2", ctx)));
        assertEquals(0, new BigDecimal("2").compareTo(eval("8/2/2", ctx)));
        assertEquals(0, BigDecimal.ZERO.compareTo(eval("[\"col_b\"]*0", ctx)));
        // (1 + 3) * (0.5 + 2) + 0 = 10.
        assertEquals(0, new BigDecimal("10").compareTo(eval("(1+[\"col_c\"])*(0.5+2)+0", ctx)));
        // Division by zero yields 0 instead of throwing.
        assertEquals(0, BigDecimal.ZERO.compareTo(eval("[\"col_a\"]/0", ctx)));
        // 1 / 3 is cut to ten decimal places.
        assertEquals(0, new BigDecimal("0.3333333333").compareTo(eval("1/3", ctx)));
    }

    @Test
    void rejectsMalformedFormulas() {
        // The rejects include spaces between tokens, a trailing dot, an unclosed bracket or quote,
        // and a bracket next to a number with no operator.
        for (String bad : Arrays.asList("1+", "(1+2", "1+2)", "[\"a\"](1)", "[\"a", "2 + 3", "1.", "*3", "3[\"a\"]")) {
            assertThrows(Exception.class, () -> ExpressionParseHelper.parse(bad), bad);
        }
    }

    @Test
    void readsMapSheetAndGlSourcesAndScalesCurrency() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("amount", new BigDecimal("7"));
        values.put("qty", 3);
        MapExpressionContext mapCtx = new MapExpressionContext(values);
        // Only "amount" is a currency column, so it alone is scaled by the unit: 7 * 1000 * 3 =
        // 21000.
        mapCtx.setCurrencyColumnKeys(Collections.singleton("amount"));
        mapCtx.setUnitData(new BigDecimal("1000"));
        assertEquals(0, new BigDecimal("21000").compareTo(eval("[\"amount\"]*[\"qty\"]", mapCtx)));

        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFRow sheetRow = wb.createSheet().createRow(0);
            sheetRow.createCell(0).setCellValue("1,200.5");
            sheetRow.createCell(1).setCellValue("abc");
            Map<String, Integer> measures = new HashMap<>();
            measures.put("fx", 0);
            measures.put("fy", 1);
            // Key "x" reads measure "fx" (cell 0): "1,200.5" parses as 1200.5, and 1200.5 * 2 + 0
            // = 2401, since unmapped "z" counts as 0. Text "abc" in "y" also counts as 0, giving
            // 1.
            SheetExpressionContext sheetCtx = new SheetExpressionContext(sheetRow, measures);
            assertEquals(0, new BigDecimal("2401").compareTo(eval("[\"x\"]*2+[\"z\"]", sheetCtx)));
            assertEquals(0, BigDecimal.ONE.compareTo(eval("[\"y\"]+1", sheetCtx)));
        }

        Map<String, Object> glRow = new HashMap<>();
        glRow.put("account", 11L);
        glRow.put("debit", new BigDecimal("40"));
        GlDataExpContext glCtx = new GlDataExpContext(glRow, Collections.singletonMap(11L, 2));
        // "att" is not a row key; it resolves through the map keyed by the row's account 11,
        // giving 2, so 40 * 2 = 80.
        assertEquals(0, new BigDecimal("80").compareTo(eval("[\"debit\"]*[\"att\"]", glCtx)));
    }
}
