/*
 * Round-trips an apply-template column configuration and its audit-trail entries through the data
 * store. convertToDynamic builds the stored object with creator and create date filled in, and the
 * object is saved. It is then read back twice: as a loaded object through convertToEntity, and as
 * rows from a query that selects entry fields through convertToEntity2. Both paths keep entry
 * order and both return an entity with null fields for null input.
 */
package kd.epm.eb.common.applyTemplate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.testkit.ModelFixture;

class ApplyTemplateColCfgEntityTest {

    /**
     * Builds one audit-trail entry from a member id, its number and a use code.
     */
    private static ApplyTemplateAtCfgEntity at(long id, String num, String use) {
        ApplyTemplateAtCfgEntity at = new ApplyTemplateAtCfgEntity();
        at.setAuditTrailMemId(id);
        at.setAuditTrailMemNum(num);
        at.setAuditTrailUse(use);
        return at;
    }

    @Test
    void columnConfigRoundTripsThroughTheStore() {
        // The fixture provides the model whose AuditTrail dimension has the members AT01 and
        // ATNone used below.
        ModelFixture f = ModelFixture.create();
        // A fresh global id means the template-id filter matches only the row saved by this test.
        long templateId = DB.genGlobalLongId();
        long at01 = f.memberId("AuditTrail", "AT01");
        long atNone = f.memberId("AuditTrail", "ATNone");
        ApplyTemplateColCfgEntity cfg = new ApplyTemplateColCfgEntity();
        cfg.setApplytemplateid(templateId);
        cfg.setApplytemplatenumber("APT01");
        cfg.setColkey("amount");
        cfg.setFormtype("1");
        cfg.setEdittype("2");
        cfg.setAggregate("sum");
        cfg.setSummarydisplay("1");
        cfg.setAtCfgEntities(new ArrayList<>(Arrays.asList(at(at01, "AT01", "1"), at(atNone, "ATNone", "2"))));

        DynamicObject obj = cfg.convertToDynamic();
        // convertToDynamic fills the creator from the fixture's current user and sets a create
        // date, so neither needs to be set on the entity.
        assertEquals(Long.parseLong(ModelFixture.USER_ID), obj.getLong("creator_id"));
        assertNotNull(obj.getDate("createdate"));
        SaveServiceHelper.save(new DynamicObject[]{obj});

        QFilter byTemplate = new QFilter("applytemplateid", "=", templateId);
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle("eb_applytemplate_colcfg", "id", byTemplate.toArray());
        ApplyTemplateColCfgEntity back = ApplyTemplateColCfgEntity.convertToEntity(loaded);
        assertEquals(Long.valueOf(templateId), back.getApplytemplateid());
        // Joining the six text fields checks them all in one assertion, e.g.
        // APT01|amount|1|2|sum|1.
        assertEquals("APT01|amount|1|2|sum|1", String.join("|", back.getApplytemplatenumber(), back.getColkey(),
                back.getFormtype(), back.getEdittype(), back.getAggregate(), back.getSummarydisplay()));
        assertEquals(2, back.getAtCfgEntities().size());
        assertEquals(Long.valueOf(at01), back.getAtCfgEntities().get(0).getAuditTrailMemId());
        assertEquals("ATNone", back.getAtCfgEntities().get(1).getAuditTrailMemNum());
        assertEquals("2", back.getAtCfgEntities().get(1).getAuditTrailUse());

        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("eb_applytemplate_colcfg",
                "applytemplateid, applytemplatenumber, colkey, formtype, edittype, aggregate, summarydisplay, "
                        + "entryentity.audittrailuse, entryentity.audittrailnum, entryentity.audittrail.id",
                byTemplate.toArray()));
        // convertToEntity2 merges all the query rows into one entity, header fields once and one
        // entry per row, in the order they were saved.
        ApplyTemplateColCfgEntity flat = ApplyTemplateColCfgEntity.convertToEntity2(rows);
        assertEquals(Long.valueOf(templateId), flat.getApplytemplateid());
        assertEquals("amount", flat.getColkey());
        assertEquals(2, flat.getAtCfgEntities().size());
        assertEquals(Long.valueOf(atNone), flat.getAtCfgEntities().get(1).getAuditTrailMemId());
        assertEquals("AT01", flat.getAtCfgEntities().get(0).getAuditTrailMemNum());

        // clearAtCfgEntities empties the entry list in place, so its size becomes 0.
        back.clearAtCfgEntities();
        assertEquals(0, back.getAtCfgEntities().size());
        // Both converters return an entity whose fields are null when given null, not null itself.
        assertNull(ApplyTemplateColCfgEntity.convertToEntity(null).getColkey());
        assertNull(ApplyTemplateColCfgEntity.convertToEntity2(null).getColkey());
    }
}
