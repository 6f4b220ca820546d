/*
 * Checks that an apply-template table configuration keeps its columns as a JSON string. The
 * TableColumn list is serialized into columnjson and saved. It is read back through
 * convertToEntity from a loaded object and through convertToEntityNew from a query row. Both parse
 * the JSON into the same ordered TableColumn list.
 */
package kd.epm.eb.common.applyTemplate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.testkit.ModelFixture;

class ApplyTemplateTableCfgEntityTest {

    @Test
    void tableConfigKeepsItsColumnsAsJson() {
        // Only the request context is set up, since no model members are needed.
        ModelFixture.initContext();
        long templateId = DB.genGlobalLongId();
        ApplyTemplateTableCfgEntity cfg = new ApplyTemplateTableCfgEntity();
        cfg.setApplytemplateid(templateId);
        cfg.setApplytemplatenumber("APT02");
        cfg.setTablename("t_eb_apply_biz_1");
        // TableColumn takes key, column key and type in that order, which is how the assertions
        // below read them back.
        cfg.setColumnjson(SerializationUtils.toJsonString(Arrays.asList(
                new TableColumn("fcol1", "amount", "decimal(23,10)"), new TableColumn("fcol2", "remark", "varchar(255)"))));
        SaveServiceHelper.save(new DynamicObject[]{cfg.convertToDynamic()});

        QFilter[] byTemplate = new QFilter("applytemplateid", "=", templateId).toArray();
        ApplyTemplateTableCfgEntity back = ApplyTemplateTableCfgEntity.convertToEntity(
                BusinessDataServiceHelper.loadSingle("eb_applytemplate_tablecfg", "id", byTemplate));
        ApplyTemplateTableCfgEntity flat = ApplyTemplateTableCfgEntity.convertToEntityNew(QueryServiceHelper.queryOne(
                "eb_applytemplate_tablecfg", "applytemplateid, applytemplatenumber, tablename, columnjson", byTemplate));
        // The same assertions run for both readers, so the two read paths have to produce equal
        // results.
        for (ApplyTemplateTableCfgEntity e : Arrays.asList(back, flat)) {
            assertEquals(Long.valueOf(templateId), e.getApplytemplateid());
            assertEquals("t_eb_apply_biz_1", e.getTablename());
            List<TableColumn> cols = e.getColumnList();
            assertEquals(2, cols.size());
            assertEquals("amount", cols.get(0).getColKey());
            assertEquals("fcol2", cols.get(1).getKey());
            assertEquals("varchar(255)", cols.get(1).getType());
        }
        // A null object gives an entity with no table name, not a null entity.
        assertNull(ApplyTemplateTableCfgEntity.convertToEntity(null).getTablename());
    }
}
