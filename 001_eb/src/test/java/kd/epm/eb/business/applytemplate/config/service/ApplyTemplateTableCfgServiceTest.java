package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

    static long template(String number) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate");
        t.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    static ApplyTemplateTableCfgEntity cfg(long templateId, String table, TableColumn... columns) {
        ApplyTemplateTableCfgEntity e = new ApplyTemplateTableCfgEntity();
        e.setApplytemplateid(templateId);
        e.setApplytemplatenumber("N" + templateId);
        e.setTablename(table);
        e.setColumnjson(SerializationUtils.toJsonString(Arrays.asList(columns)));
        return e;
    }

    private static boolean exists(String table) {
        return DB.exitsTable(DBRoute.of("epm"), table);
    }

    @Test
    void saveReadDeleteAndDropTables() {
        ModelFixture.initContext();
        ApplyTemplateTableCfgService service = ApplyTemplateTableCfgService.getInstance();
        long t1 = template("AT1");
        long t2 = template("AT2");
        String table1 = "t_eb_biz_" + t1;
        String table2 = "t_eb_biz_" + t2;
        service.saveTableCfg(cfg(t1, "t_eb_old_" + t1), t1);
        Long id = service.saveTableCfg(cfg(t1, table1, new TableColumn("fentity", "h_1", "text"),
                new TableColumn("famount", "h_2", "number")), t1);
        service.saveTableCfg(cfg(t2, table2, new TableColumn("fstatus", "h_9", "text")), t2);
        assertTrue(id > 0L);

        ApplyTemplateTableCfgEntity read = service.getTableCfgByTemplateId(t1);
        assertEquals(table1, read.getTablename());
        assertEquals(Long.valueOf(t1), read.getApplytemplateid());
        assertEquals("famount", read.getColumnList().get(1).getKey());
        assertEquals("h_2", read.getColumnList().get(1).getColKey());

        Set<Long> both = new HashSet<>(Arrays.asList(t1, t2));
        Map<Long, String> tables = new TreeMap<>();
        service.getTableCfgList(both).forEach(e -> tables.put(e.getApplytemplateid(), e.getTablename()));
        Map<Long, String> expected = new TreeMap<>();
        expected.put(t1, table1);
        expected.put(t2, table2);
        assertEquals(expected, tables);

        DB.execute(DBRoute.of("epm"), "create table " + table1 + " (fid bigint)");
        DB.execute(DBRoute.of("epm"), "create table " + table2 + " (fid bigint)");
        service.dropTable(both);
        assertFalse(exists(table1));
        assertFalse(exists(table2));

        service.deletes(both);
        assertNull(service.getTableCfgByTemplateId(t1).getTablename());
        assertEquals(0, service.getTableCfgList(both).size());
    }
}
