package kd.epm.eb.business.approvetype.aproveAuditType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.Test;

/** J24: allocating approval types to budget and apply templates. */
class ApproveTempTypeTest {

    private final Map<Long, TemplateEntryPojo> baseInfo = new LinkedHashMap<>();
    private final Map<Long, DynamicObject> templates = new HashMap<>();

    private long template(String entity, String number, String type) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject(entity);
        t.set("number", number);
        t.set("name", number + " name");
        SaveServiceHelper.save(new DynamicObject[]{t});
        TemplateEntryPojo pojo = new TemplateEntryPojo(t.getLong("id"), type);
        pojo.setNumber(number);
        pojo.setName(number + " name");
        baseInfo.put(pojo.getId(), pojo);
        templates.put(pojo.getId(), t);
        return pojo.getId();
    }

    private void row(DynamicObjectCollection rows, long templateId) {
        DynamicObject row = rows.addNew();
        String type = baseInfo.get(templateId).getType();
        row.set("1".equals(type) ? "applytemplate" : "template", templates.get(templateId));
        row.set("templatetype", type);
        row.set("dataversion", 1L);
    }

    private static List<Long> ids(AllocateRecord record) {
        List<Long> ids = new ArrayList<>();
        record.getTemplateRecords().get(0).getTemplates().forEach(t -> ids.add(t.getId()));
        return ids;
    }

    @Test
    void allocatesOnlyTemplatesWithoutApprovalType() {
        ModelFixture f = ModelFixture.create();
        long t1 = template("eb_templateentity", "T1", "0");
        long t2 = template("eb_templateentity", "T2", "0");
        long a1 = template("eb_applytemplate", "A1", "1");
        template("eb_applytemplate", "A2", "1");
        DynamicObject existing = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY);
        existing.set("name", "Type X");
        existing.set("model", f.modelId());
        row(existing.getDynamicObjectCollection("entryentity"), t1);
        row(existing.getDynamicObjectCollection("entryentity"), a1);
        SaveServiceHelper.save(new DynamicObject[]{existing});

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY);
        bill.set("model", f.modelId());
        FormDataModel model = new FormDataModel(bill);
        FormView view = new FormView(new FormShowParameter(), model);
        view.getPageCache().put(ApproveMixType.CACHE_SELECT_TEMPLATES, t1 + "," + t2 + "," + a1 + ",999");
        ApproveTempType type = new ApproveTempType(view, model);

        QFilter filter = new QFilter("model", "=", f.modelId());
        AllocateRecord toAllocate = type.buildToAllocateRecordAndFilter(filter, baseInfo);
        assertEquals(Arrays.asList(t1, t2, a1), ids(toAllocate));
        type.removeHasAllocateRecords(toAllocate);
        assertEquals(Arrays.asList(t2), ids(toAllocate));

        type.addToHasAllocateRecordEntry(toAllocate, baseInfo, 0L);
        DynamicObject grid = bill.getDynamicObjectCollection("entryentity_allocate").get(0);
        assertEquals("T2 name", grid.getString("tempname"));
        assertEquals(t2 + "!0!0", grid.getString("allocatesign"));

        DynamicObjectCollection records = bill.getDynamicObjectCollection("entryentity");
        type.fillAllocateEntry(toAllocate, records, 3L, "audit");
        assertEquals(t2, records.get(0).getLong("template"));
        assertEquals(3L, records.get(0).getLong("dataversion"));
        records.addNew().set("templatetype", "0");
        List<MemberQuoteDao> quotes = type.getMemberQuotes(records, 77L, f.modelId());
        assertEquals(1, quotes.size());
        assertEquals(MemberTypeEnum.TEMPLATE, quotes.get(0).getMemberType());
        assertEquals(Long.valueOf(t2), quotes.get(0).getMemberId());
        assertEquals(Long.valueOf(77L), quotes.get(0).getResourceId());

        type.refreshPanelVisible();
        assertTrue(view.isVisible("temp_panel") && view.isVisible("tabap1"));
        assertFalse(view.isVisible("entity_panel"));
    }

    @Test
    void detailChangesComparedByTemplateAndApplyTemplate() {
        ModelFixture.initContext();
        long t1 = template("eb_templateentity", "T1", "0");
        long a1 = template("eb_applytemplate", "A1", "1");
        long a2 = template("eb_applytemplate", "A2", "1");
        ApproveTempType type = new ApproveTempType(null, null);
        Map<Long, AllocateDetailRecord> byId = new HashMap<>();
        AllocateRecord stored = new AllocateRecord();
        assertTrue(type.isRecordEmpty(stored));
        type.buildAllocatedRecordFromDB(byId, stored, 5L, t1, "0", 0L, null, "Type X", 1L);
        type.buildAllocatedRecordFromDB(byId, stored, 5L, a1, "1", 0L, null, "Type X", 1L);
        assertFalse(type.isRecordEmpty(stored));
        assertEquals("Type X", stored.getTemplateRecords().get(0).getRecordName());

        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY)
                .getDynamicObjectCollection("entryentity");
        row(rows, t1);
        row(rows, a1);
        assertFalse(type.checkDetailDataChanged(new ArrayList<>(rows), stored));
        rows.get(1).set("applytemplate", templates.get(a2));
        assertTrue(type.checkDetailDataChanged(new ArrayList<>(rows), stored));
        assertTrue(type.checkDetailDataChanged(rows.subList(0, 1), stored));
        assertTrue(type.checkDetailDataChanged(rows.subList(0, 1), new AllocateRecord()));
    }
}
