/*
 * Tests ApplyTemplateDimRangeService, which stores a template's applicable ranges in that
 * template's own SQL table. It reads them back, optionally filtered by status, turns them into
 * member ranges and matches members against those ranges. rangeTable() creates the template, its
 * table and the mapping from form field names (prefix P) to SQL columns. addRow() fills entry rows
 * with multi-base-data members. Fields f and t are set by rangeTable() and read by addRow(), so
 * each test calls rangeTable() first.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /**
     * Prefix of every entry field name; each TableColumn maps one prefixed name to a SQL column.
     */
    private static final String P = "entryentity_businessplan_";
    private final ApplyTemplateDimRangeService service = ApplyTemplateDimRangeService.getInstance();
    private ModelFixture f;
    private long t;

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** A template with its range table (entity, account, status, modifier, modify date, sheets) and settings. */
    private ApplyTemplateTableCfgEntity rangeTable() {
        f = ModelFixture.create();
        t = ApplyTemplateTableCfgServiceTest.template();
        // The table has fid plus six columns; only fmodifier is bigint, mapped with type "long".
        ApplyTemplateTableCfgEntity cfg = ApplyTemplateTableCfgServiceTest.cfg(t, "range", ", fentity varchar(200), "
                + "faccount varchar(200), fstatus varchar(10), fmodifier bigint, fmodifydate varchar(30), fsheet varchar(99)",
                new TableColumn("fentity", P + "entity_name", "text"), new TableColumn("faccount", P + "account_name", "text"),
                new TableColumn("fstatus", P + "status", "text"), new TableColumn("fmodifier", P + "modifier", "long"),
                new TableColumn("fmodifydate", P + "modifydate", "text"), new TableColumn("fsheet", P + "businessplansheet", "text"));
        ApplyTemplateTableCfgService.getInstance().saveTableCfg(cfg, t);
        // Reading back returns the setting as stored, including its column list.
        return ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(t);
    }

    /** A row "status;sheets;entities;accounts" with multi-base-data dimension values. */
    private void addRow(DynamicObjectCollection rows, String spec) {
        // Limit -1 keeps trailing empty fields, so "1;tab3;E01;" still has a fourth, empty,
        // accounts part.
        String[] s = spec.split(";", -1);
        DynamicObject row = rows.addNew();
        row.set(P + "status", s[0]);
        row.set(P + "businessplansheet", s[1]);
        for (int d = 0; d < 2; d++) {
            String dim = d == 0 ? "Entity" : "Account";
            // An empty part adds no members; otherwise each comma-separated number is loaded as an
            // object of that dimension's member model.
            for (String number : s[2 + d].isEmpty() ? new String[0] : s[2 + d].split(",")) {
                row.getDynamicObjectCollection(P + dim.toLowerCase() + "_name").addNew().set("fbasedataid",
                        BusinessDataServiceHelper.loadSingle(f.memberId(dim, number), f.cache().getDimension(dim).getMemberModel()));
            }
        }
    }

    @Test
    void savedRangesAreReadExpandedAndMatched() {
        ApplyTemplateTableCfgEntity cfg = rangeTable();
        assertFalse(service.isHasDimRangeRecords(cfg.getTablename()));
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_range")
                .getDynamicObjectCollection("entryentity");
        // Rows one and two have status "1" and row three has status "0", so ENABLE should return
        // two of the three rows.
        addRow(rows, "1;tab1,tab2;E0101,E0102;A0101");
        addRow(rows, "1;tab3;E01;");
        addRow(rows, "0;tab4;E0101;A0102");

        service.saveDimRange(rows, cfg);

        assertTrue(service.isHasDimRangeRecords(cfg.getTablename()));
        // A null status returns all rows.
        assertEquals(3, service.getDimRangeRecords(t, null).size());
        List<Map<String, Object>> enabled = service.getDimRangeRecords(t, StatusEnum.ENABLE);
        assertEquals(2, enabled.size());
        // Row order is not fixed, so the row with an account entry is picked, since row two has
        // none.
        Map<String, Object> first = enabled.get(enabled.get(0).containsKey(P + "account_name") ? 0 : 1);
        // Status "1" reads back as true, entity ids are joined with commas, and the modifier is
        // the fixture's current user.
        assertEquals(true, first.get(P + "status"));
        assertEquals(f.memberId("Entity", "E0101") + "," + f.memberId("Entity", "E0102"), first.get(P + "entity_name"));
        assertEquals(Long.parseLong(ModelFixture.USER_ID), ((Number) first.get(P + "modifier")).longValue());

        List<ApplyTemplateBizRange> ranges = service.getApplytemplateDimRange(t, f.modelId());
        // Ranges come back in no fixed order; r1 is the one that restricts Account.
        ApplyTemplateBizRange r1 = ranges.get(ranges.get(0).getMembers().containsKey("Account") ? 0 : 1);
        ApplyTemplateBizRange r2 = ranges.get(r1 == ranges.get(0) ? 1 : 0);
        assertEquals(Arrays.asList(f.memberId("Entity", "E0101"), f.memberId("Entity", "E0102")), r1.getMembers().get("Entity"));
        assertEquals(Arrays.asList("tab1", "tab2"), r1.getBizPlanKeys());
        // E01's range also contains E0102, so E01 is expanded to members below it in the fixture.
        assertTrue(r2.getMembers().get("Entity").containsAll(Arrays.asList(f.memberId("Entity", "E01"), f.memberId("Entity", "E0102"))));

        // E0102 falls in both ranges. A0101 matches both, since r2 has no Account restriction.
        // A0102 does not match r1, which allows only A0101.
        assertEquals(2, service.compareMemberId(ranges, "Entity", f.memberId("Entity", "E0102")).size());
        assertEquals(ranges, service.compareMemberId(ranges, "Account", f.memberId("Account", "A0101")));
        assertEquals(0, service.compareMemberId(Collections.singletonList(r1), "Account", f.memberId("Account", "A0102")).size());

        Set<String> combos = new TreeSet<>();
        // Each map is one member combination: r1 expands to E0101/A0101 and E0102/A0101, while r2
        // yields only E01.
        for (Map<String, Member> m : service.getBatchTemplateDimRange(Collections.singletonList(t), f.modelId()).get(t)) {
            combos.add(m.get("Entity").getNumber() + (m.containsKey("Account") ? "/" + m.get("Account").getNumber() : ""));
        }
        assertEquals("[E01, E0101/A0101, E0102/A0101]", combos.toString());
    }

    @Test
    void mapRowsGetIdsModifierAndDate() {
        ApplyTemplateTableCfgEntity cfg = rangeTable();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String entity : new String[]{"E0101", "E0102"}) {
            Map<String, Object> row = new HashMap<>();
            row.put(P + "entity_name", String.valueOf(f.memberId("Entity", entity)));
            row.put(P + "status", "1");
            // The given modifier 42 is not kept; the read value is the current user, and a modify
            // date is added.
            row.put(P + "modifier", 42L);
            rows.add(row);
        }
        service.saveDimRange(rows, cfg);

        List<Map<String, Object>> read = service.getDimRangeRecords(t, StatusEnum.ENABLE);
        assertEquals(2, read.size());
        for (Map<String, Object> row : read) {
            assertEquals(Long.parseLong(ModelFixture.USER_ID), ((Number) row.get(P + "modifier")).longValue());
            assertTrue(String.valueOf(row.get(P + "modifydate")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        // A template with no range setting gives an empty list.
        assertEquals(0, service.getDimRangeRecords(ApplyTemplateTableCfgServiceTest.template(), null).size());
    }
}
