/*
 * Tests ApplyTemplateTableCfgService, which keeps one business-table setting per template in
 * eb_applytemplate_tablecfg, with the column mapping as JSON, and drops the tables it names.
 * template() and cfg() are package-visible so the other test classes reuse them to create a saved
 * template and its setting, with or without a real SQL table.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.Test;

/** J20: a template's business-table settings (eb_applytemplate_tablecfg) and its tables. */
class ApplyTemplateTableCfgServiceTest {

    static long template() {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate");
        SaveServiceHelper.save(new DynamicObject[]{t});
        // The id is read after saving, once it has been assigned.
        return t.getLong("id");
    }

    /** Settings of the template whose business table (created when columns are given) is named "t_eb_" + prefix + id. */
    static ApplyTemplateTableCfgEntity cfg(long templateId, String prefix, String columns, TableColumn... cols) {
        ApplyTemplateTableCfgEntity e = new ApplyTemplateTableCfgEntity();
        e.setApplytemplateid(templateId);
        e.setApplytemplatenumber("N" + templateId);
        e.setTablename("t_eb_" + prefix + templateId);
        // Columns are stored as JSON text and read back through getColumnList.
        e.setColumnjson(SerializationUtils.toJsonString(Arrays.asList(cols)));
        // Null skips creating the table; "" creates one with only fid.
        if (columns != null) {
            DB.execute(DBRoute.of("epm"), "create table " + e.getTablename() + " (fid bigint" + columns + ")");
        }
        return e;
    }

    @Test
    void saveReadDeleteAndDropTables() {
        ModelFixture.initContext();
        ApplyTemplateTableCfgService service = ApplyTemplateTableCfgService.getInstance();
        long t1 = template();
        long t2 = template();
        // The "old" setting is saved first, then replaced for the same template, as the read-back
        // of t_eb_biz shows.
        service.saveTableCfg(cfg(t1, "old", null), t1);
        Long id = service.saveTableCfg(cfg(t1, "biz", "", new TableColumn("fentity", "h_1", "text"),
                new TableColumn("famount", "h_2", "number")), t1);
        service.saveTableCfg(cfg(t2, "biz", ""), t2);
        assertTrue(id > 0L);

        ApplyTemplateTableCfgEntity read = service.getTableCfgByTemplateId(t1);
        assertEquals("t_eb_biz" + t1, read.getTablename());
        assertEquals(Long.valueOf(t1), read.getApplytemplateid());
        // getKey is the SQL column and getColKey the form column of the second mapping.
        assertEquals("famount/h_2", read.getColumnList().get(1).getKey() + "/" + read.getColumnList().get(1).getColKey());

        Set<Long> both = new HashSet<>(Arrays.asList(t1, t2));
        Map<Long, String> tables = new TreeMap<>();
        service.getTableCfgList(both).forEach(e -> tables.put(e.getApplytemplateid(), e.getTablename()));
        assertEquals("{" + t1 + "=t_eb_biz" + t1 + ", " + t2 + "=t_eb_biz" + t2 + "}", tables.toString());

        // Tables are dropped before the settings are deleted, while their names can still be read.
        service.dropTable(both);
        assertFalse(DB.exitsTable(DBRoute.of("epm"), "t_eb_biz" + t1) || DB.exitsTable(DBRoute.of("epm"), "t_eb_biz" + t2));
        service.deletes(both);
        // After deletion the lookup returns an entity with no table name, not null.
        assertNull(service.getTableCfgByTemplateId(t1).getTablename());
        assertEquals(0, service.getTableCfgList(both).size());
    }
}
