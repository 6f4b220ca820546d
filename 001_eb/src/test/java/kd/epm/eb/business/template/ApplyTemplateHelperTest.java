/*
 * Creates and changes a real table on the epm route and checks its columns through
 * DB.getFieldInfo. createBillEntityTable builds "t_eb_rows" plus the suffix, with fixed columns
 * and one f-prefixed column per field. Called again with false it recreates the table, and
 * addColumnsToEntryTable then extends an existing table.
 */
package kd.epm.eb.business.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;

class ApplyTemplateHelperTest {

    private static final DBRoute EPM = new DBRoute("epm");

    /**
     * Maps each column name of the table to its database type name.
     */
    private static Map<String, String> columns(String table) {
        return DB.getFieldInfo(EPM, table).stream().collect(Collectors.toMap(f -> f.getFieldName(), f -> f.getDataType()));
    }

    /** I1: the row table gets the fixed columns plus one typed f<key> per column; an existing one is recreated, then extended */
    @Test
    void createAndExtendRowTable() {
        // A unique suffix keeps runs from colliding on the table name.
        String end = "t" + DB.genGlobalLongId();
        String table = ApplyTemplateHelper.createBillEntityTable(Arrays.asList(
                new BaseColumn("Amount", "amount", FieldTypeEnum.NumberField, null),
                new BaseColumn("Note", "note", FieldTypeEnum.TextField, null),
                new BaseColumn("Multi", "multi", FieldTypeEnum.MulBaseDataField, null)), end, true);
        assertEquals("t_eb_rows" + end, table);
        Map<String, String> cols = columns(table);
        assertTrue(cols.containsKey("famount") && cols.containsKey("fnote") && cols.containsKey("fbizplantabkey"));
        // A multi-select base-data field gets no column of its own.
        assertFalse(cols.containsKey("fmulti"));
        // Number fields map to a decimal or numeric type, depending on the database.
        assertTrue(cols.get("famount").contains("dec") || cols.get("famount").contains("numeric"));

        // Inserts a row so that the recreate below works on a table that is not empty.
        DB.execute(EPM, "insert into " + table + "(fid, fentryid, famount) values (1, 1, 5)");
        ApplyTemplateHelper.createBillEntityTable(Collections.singletonList(
                new BaseColumn("Qty", "qty", FieldTypeEnum.IntField, null)), end, false);
        cols = columns(table);
        // After recreating with false, fqty exists while famount and fbizplantabkey are gone, so
        // fbizplantabkey only comes with the true flag.
        assertTrue(cols.containsKey("fqty") && !cols.containsKey("famount") && !cols.containsKey("fbizplantabkey"));

        ApplyTemplateHelper.addColumnsToEntryTable(Arrays.asList(
                new BaseColumn("Flag", "flag", FieldTypeEnum.Boolean, null),
                new BaseColumn("Day", "day", FieldTypeEnum.Date, null)), table);
        cols = columns(table);
        assertTrue(cols.containsKey("fflag") && cols.containsKey("fday"));

        // Adding a column that already exists, adding to a missing table, and creating with no
        // columns and an empty suffix all raise KDBizException.
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(
                Collections.singletonList(new BaseColumn("Qty", "qty", FieldTypeEnum.IntField, null)), table));
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.addColumnsToEntryTable(
                Collections.singletonList(new BaseColumn("X", "x", FieldTypeEnum.IntField, null)), "t_eb_rows_none" + end));
        assertThrows(KDBizException.class, () -> ApplyTemplateHelper.createBillEntityTable(
                Collections.<BaseColumn>emptyList(), "", false));
    }
}
