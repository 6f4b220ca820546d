/*
 * Tests ApproveTempType, which assigns an approval type to budget templates (type "0", referenced
 * by "template") and apply templates (type "1", referenced by "applytemplate"). In the first test
 * the ids selected in the page cache become an allocation record. Templates already held by a
 * saved approval type of the model are removed, and the rest are shown in the allocated grid,
 * written to record rows and turned into member quotes. The second test builds the stored record
 * from database-style values and compares it with entry rows. baseInfo and templates hold each
 * created template's pojo and object for records() to use.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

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

/** J24: allocating approval types to budget ("0") and apply ("1") templates. */
class ApproveTempTypeTest {

    /**
     * Insertion order is kept; each name is "T" plus the map size at creation, so the second
     * template is T1.
     */
    private final Map<Long, TemplateEntryPojo> baseInfo = new LinkedHashMap<>();
    private final Map<Long, DynamicObject> templates = new HashMap<>();

    private long template(String type) {
        // Type "1" creates an apply template, any other type a budget template.
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("1".equals(type) ? "eb_applytemplate" : "eb_templateentity");
        SaveServiceHelper.save(new DynamicObject[]{t});
        TemplateEntryPojo pojo = new TemplateEntryPojo(t.getLong("id"), type);
        pojo.setName("T" + baseInfo.size());
        baseInfo.put(pojo.getId(), pojo);
        templates.put(pojo.getId(), t);
        return pojo.getId();
    }

    private DynamicObjectCollection records(long... templateIds) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY)
                .getDynamicObjectCollection(ApproveMixType.RECORD_ENTRY);
        for (long id : templateIds) {
            DynamicObject row = rows.addNew();
            String type = baseInfo.get(id).getType();
            row.set("1".equals(type) ? "applytemplate" : "template", templates.get(id));
            row.set("templatetype", type);
        }
        return rows;
    }

    private static List<Long> ids(AllocateRecord record) {
        List<Long> ids = new ArrayList<>();
        record.getTemplateRecords().get(0).getTemplates().forEach(t -> ids.add(t.getId()));
        return ids;
    }

    @Test
    void allocatesOnlyTemplatesWithoutApprovalType() {
        ModelFixture f = ModelFixture.create();
        long t1 = template("0");
        long t2 = template("0");
        long a1 = template("1");
        // This apply template is created but never selected, so it only shifts the naming.
        template("1");
        long t3 = template("0");
        DynamicObject typeX = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY);
        typeX.set("model", f.modelId());
        // typeX holds t1 and a1 and typeY holds t3, leaving t2 as the only selected template
        // without a type.
        typeX.getDynamicObjectCollection(ApproveMixType.RECORD_ENTRY).addAll(records(t1, a1));
        DynamicObject typeY = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY);
        typeY.set("model", f.modelId());
        typeY.getDynamicObjectCollection(ApproveMixType.RECORD_ENTRY).addAll(records(t3));
        SaveServiceHelper.save(new DynamicObject[]{typeX, typeY});

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ApproveMixType.ENTITY);
        bill.set("model", f.modelId());
        FormDataModel model = new FormDataModel(bill);
        FormView view = new FormView(new FormShowParameter(), model);
        // The selection ends with 999, an id not in baseInfo; the built record lists only the four
        // known ids, in selection order.
        view.getPageCache().put(ApproveMixType.CACHE_SELECT_TEMPLATES, t1 + "," + t2 + "," + a1 + "," + t3 + ",999");
        ApproveTempType type = new ApproveTempType(view, model);

        AllocateRecord toAllocate = type.buildToAllocateRecordAndFilter(new QFilter("model", "=", f.modelId()), baseInfo);
        assertEquals(Arrays.asList(t1, t2, a1, t3), ids(toAllocate));
        // t1, a1 and t3 are removed because saved types of the same model already hold them.
        type.removeHasAllocateRecords(toAllocate);
        assertEquals(Collections.singletonList(t2), ids(toAllocate));

        type.addToHasAllocateRecordEntry(toAllocate, baseInfo, 0L);
        DynamicObject grid = bill.getDynamicObjectCollection("entryentity_allocate").get(0);
        // The grid row shows t2's pojo name, and its sign string begins with t2's id.
        assertEquals("T1 " + t2 + "!0!0", grid.getString("tempname") + " " + grid.getString("allocatesign"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ApproveMixType.RECORD_ENTRY);
        // Each row gets the template reference and data version 3.
        type.fillAllocateEntry(toAllocate, rows, 3L, "audit");
        assertEquals(t2 + " 3", rows.get(0).getLong("template") + " " + rows.get(0).getLong("dataversion"));
        // A row with a type but no template yields no quote, so only one is expected.
        rows.addNew().set("templatetype", "0");
        List<MemberQuoteDao> quotes = type.getMemberQuotes(rows, 77L, f.modelId());
        assertEquals(1, quotes.size());
        // The quote is of type TEMPLATE, points at t2 and carries resource id 77.
        assertEquals(Arrays.asList(MemberTypeEnum.TEMPLATE, t2, 77L),
                Arrays.asList(quotes.get(0).getMemberType(), quotes.get(0).getMemberId(), quotes.get(0).getResourceId()));

        type.refreshPanelVisible();
        assertTrue(view.isVisible("temp_panel") && view.isVisible("tabap1") && !view.isVisible("entity_panel"));
    }

    @Test
    void detailChangesComparedByTemplateAndApplyTemplate() {
        ModelFixture.initContext();
        long t1 = template("0");
        long a1 = template("1");
        long a2 = template("1");
        // These comparison methods run with no view or model.
        ApproveTempType type = new ApproveTempType(null, null);
        AllocateRecord stored = new AllocateRecord();
        assertTrue(type.isRecordEmpty(stored));
        Map<Long, AllocateDetailRecord> byId = new HashMap<>();
        // Both calls pass the same first id 5, so both templates are grouped into one template
        // record.
        type.buildAllocatedRecordFromDB(byId, stored, 5L, t1, "0", 0L, null, "Type X", 1L);
        type.buildAllocatedRecordFromDB(byId, stored, 5L, a1, "1", 0L, null, "Type X", 1L);
        assertEquals(1, stored.getTemplateRecords().size());

        // The same set counts as unchanged. Swapping a1 for a2, dropping a1, or comparing with an
        // empty stored record counts as changed.
        assertFalse(type.checkDetailDataChanged(records(t1, a1), stored));
        assertTrue(type.checkDetailDataChanged(records(t1, a2), stored));
        assertTrue(type.checkDetailDataChanged(records(t1), stored));
        assertTrue(type.checkDetailDataChanged(records(t1), new AllocateRecord()));
    }
}
