package kd.epm.eb.business.applytemplate.config.service;

import static kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgServiceTest.cfg;
import static kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgServiceTest.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J23: a template's applicable range in its own SQL table. */
class ApplyTemplateDimRangeServiceTest {

    private static final String P = "entryentity_businessplan_";
    private ModelFixture f;

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** A template with its range table and table settings. */
    private ApplyTemplateTableCfgEntity rangeTable(long templateId) {
        String table = "t_eb_range_" + templateId;
        DB.execute(DBRoute.of("epm"), "create table " + table + " (fid bigint, fentity varchar(200), faccount varchar(200),"
                + " fstatus varchar(10), fmodifier bigint, fmodifydate varchar(30), fmain varchar(50), fsheet varchar(100))");
        ApplyTemplateTableCfgEntity cfg = cfg(templateId, table, new TableColumn("fentity", P + "entity_name", "text"),
                new TableColumn("faccount", P + "account_name", "text"), new TableColumn("fstatus", P + "status", "text"),
                new TableColumn("fmodifier", P + "modifier", "long"), new TableColumn("fmodifydate", P + "modifydate", "text"),
                new TableColumn("fmain", P + "mainbudgetinfo", "text"), new TableColumn("fsheet", P + "businessplansheet", "text"));
        ApplyTemplateTableCfgService.getInstance().saveTableCfg(cfg, templateId);
        return ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
    }

    private void addRow(DynamicObjectCollection rows, String status, String sheets, String[] entities, String... accounts) {
        DynamicObject row = rows.addNew();
        row.set(P + "status", status);
        row.set(P + "businessplansheet", sheets);
        members(row.getDynamicObjectCollection(P + "entity_name"), "Entity", entities);
        members(row.getDynamicObjectCollection(P + "account_name"), "Account", accounts);
    }

    private void members(DynamicObjectCollection col, String dim, String... numbers) {
        for (String number : numbers) {
            col.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(f.memberId(dim, number),
                    f.cache().getDimension(dim).getMemberModel()));
        }
    }

    private Set<Long> ids(String dim, String... numbers) {
        Set<Long> ids = new TreeSet<>();
        Arrays.stream(numbers).forEach(n -> ids.add(f.memberId(dim, n)));
        return ids;
    }

    @Test
    void savedRangesAreReadExpandedAndMatched() {
        f = ModelFixture.create();
        long t = template("RG1");
        ApplyTemplateTableCfgEntity cfg = rangeTable(t);
        ApplyTemplateDimRangeService service = ApplyTemplateDimRangeService.getInstance();
        assertFalse(service.isHasDimRangeRecords(cfg.getTablename()));
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_range")
                .getDynamicObjectCollection("entryentity");
        addRow(rows, "1", "tab1,tab2", new String[]{"E0101", "E0102"}, "A0101");
        addRow(rows, "1", "tab3", new String[]{"E01"});
        addRow(rows, "0", "tab4", new String[]{"E0101"}, "A0102");

        service.saveDimRange(rows, cfg);

        assertTrue(service.isHasDimRangeRecords(cfg.getTablename()));
        assertEquals(3, service.getDimRangeRecords(t, null).size());
        List<Map<String, Object>> enabled = service.getDimRangeRecords(t, StatusEnum.ENABLE);
        assertEquals(2, enabled.size());
        Map<String, Object> first = "tab3".equals(enabled.get(0).get(P + "businessplansheet")) ? enabled.get(1) : enabled.get(0);
        assertEquals(true, first.get(P + "status"));
        assertEquals(f.memberId("Entity", "E0101") + "," + f.memberId("Entity", "E0102"), first.get(P + "entity_name"));
        assertEquals(Long.parseLong(ModelFixture.USER_ID), ((Number) first.get(P + "modifier")).longValue());

        List<ApplyTemplateBizRange> ranges = service.getApplytemplateDimRange(t, f.modelId());
        assertEquals(2, ranges.size());
        ApplyTemplateBizRange r1 = ranges.get(0).getMembers().containsKey("Account") ? ranges.get(0) : ranges.get(1);
        ApplyTemplateBizRange r2 = r1 == ranges.get(0) ? ranges.get(1) : ranges.get(0);
        assertEquals(ids("Entity", "E0101", "E0102"), new TreeSet<>(r1.getMembers().get("Entity")));
        assertEquals(Arrays.asList("tab1", "tab2"), r1.getBizPlanKeys());
        assertTrue(r2.getMembers().get("Entity").containsAll(ids("Entity", "E01", "E0101", "E0102")));

        assertEquals(2, service.compareMemberId(ranges, "Entity", f.memberId("Entity", "E0102")).size());
        assertEquals(Collections.singletonList(r1),
                service.compareMemberId(Collections.singletonList(r1), "Account", f.memberId("Account", "A0101")));
        assertEquals(0, service.compareMemberId(Collections.singletonList(r1), "Account", f.memberId("Account", "A0102")).size());
        assertEquals(1, service.compareMemberId(Collections.singletonList(r2), "Account", 1L).size());

        List<Map<String, Member>> combos = service.getBatchTemplateDimRange(Collections.singletonList(t), f.modelId()).get(t);
        Set<String> names = new TreeSet<>();
        combos.forEach(m -> names.add(m.get("Entity").getNumber() + (m.containsKey("Account") ? "/" + m.get("Account").getNumber() : "")));
        assertEquals("[E01, E0101/A0101, E0102/A0101]", names.toString());
    }

    @Test
    void mapRowsGetIdsModifierAndDate() {
        f = ModelFixture.create();
        long t = template("RG2");
        ApplyTemplateTableCfgEntity cfg = rangeTable(t);
        ApplyTemplateDimRangeService service = ApplyTemplateDimRangeService.getInstance();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String entity : new String[]{"E0101", "E0102"}) {
            Map<String, Object> row = new HashMap<>();
            row.put(P + "entity_name", String.valueOf(f.memberId("Entity", entity)));
            row.put(P + "status", "1");
            row.put(P + "modifier", 42L);
            rows.add(row);
        }
        service.saveDimRange(rows, cfg);
        service.saveDimRange(new ArrayList<Map<String, Object>>(), cfg);

        List<Map<String, Object>> read = service.getDimRangeRecords(t, StatusEnum.ENABLE);
        assertEquals(2, read.size());
        for (Map<String, Object> row : read) {
            assertEquals(Long.parseLong(ModelFixture.USER_ID), ((Number) row.get(P + "modifier")).longValue());
            assertTrue(String.valueOf(row.get(P + "modifydate")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        assertEquals(2, service.getBatchTemplateDimRange(Collections.singletonList(t), f.modelId()).get(t).size());
        assertEquals(0, service.getDimRangeRecords(template("RG3"), null).size());
    }
}
