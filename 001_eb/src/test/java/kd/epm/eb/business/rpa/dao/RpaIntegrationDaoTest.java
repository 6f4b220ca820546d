/*
 * Takes one scheme through its whole life against the database. It saves the sheets with their
 * templates, stores a long cell-mapping string, changes effect status, copies the scheme twice,
 * rejects a duplicate template and finally deletes everything. The three DAO singletons share the
 * scheme id as the key that links scheme, sheet and cell records, so the steps depend on their
 * order: sheets before cells, copies before delete. A fresh model context is set before each test.
 */
package kd.epm.eb.business.rpa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegration;
import kd.epm.eb.business.rpa.entity.RpaIntegrationSheet;
import kd.epm.eb.common.testkit.ModelFixture;

class RpaIntegrationDaoTest {

    private final RpaIntegrationDao dao = RpaIntegrationDao.getInstance();
    private final RpaIntegrationSheetDao sheets = RpaIntegrationSheetDao.getInstance();
    private final RpaIntegrationCellDao cells = RpaIntegrationCellDao.getInstance();

    @BeforeEach
    void context() {
        ModelFixture.initContext();
    }

    /**
     * Builds an unsaved object of the entity from alternating field/value pairs; saved does the
     * same and also stores it.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * A sheet row with mapping and effect status both "0". The first word of the sheet name is
     * expected to become the sheet number, so "S1 Sheet one" gives "S1".
     */
    private static DynamicObject row(String sheetName, DynamicObject template) {
        return obj("eb_rpa_integration_sheet", "sheetname", sheetName, "template", template, "mappingstatus", "0", "effectstatus", "0");
    }

    /** H1: sheets and chunked cell mappings of a scheme are saved, enabled, copied with a "copy" number, then deleted */
    @Test
    void schemeSheetsCellsCopyDelete() {
        long tag = DB.genGlobalLongId();
        String number = "RPA" + tag;
        long id = saved("eb_rpa_integration", "number", number, "name", "Scheme " + tag, "status", "1", "cateid", 11L,
                "model", 22L, "bizmodel", 33L, "creator", 44L, "modifier", 44L, "type", "0").getLong("id");
        DynamicObject t1 = saved("eb_templatemodel", "name", "T1");
        DynamicObject t2 = saved("eb_templatemodel", "name", "T2");
        DynamicObjectCollection mapping = new DynamicObjectCollection();
        mapping.add(row("S1 Sheet one", t1));
        mapping.add(row("S2 Sheet two", t2));
        sheets.saveMapping(id, mapping);
        List<RpaIntegrationSheet> loaded = sheets.load(id);
        assertEquals(2, loaded.size());
        // The test does not rely on load order and treats the sheet with sequence number 1 as S1.
        RpaIntegrationSheet s1 = loaded.get(0).getSeqNum() == 1 ? loaded.get(0) : loaded.get(1);
        RpaIntegrationSheet s2 = s1 == loaded.get(0) ? loaded.get(1) : loaded.get(0);
        assertEquals("S1", s1.getNumber());

        StringBuilder json = new StringBuilder();
        // 450 entries of the form {"c":i}, long enough that the save must split the string across
        // records; loading has to rejoin it exactly.
        for (int i = 0; i < 450; i++) {
            json.append("{\"c\":").append(i).append("},");
        }
        cells.save(id, s1.getId(), json.toString(), true, "enum-cfg");
        assertEquals(json.toString(), cells.load(id, s1.getId()).getRefData());
        // Two or more records for the scheme show that the string was split.
        assertTrue(cells.load(id).length >= 2);
        // The last argument to save ends up in the sheet's enumfield.
        assertEquals("enum-cfg", sheets.loadSingle(s1.getId()).getString("enumfield"));
        assertFalse(sheets.updateEffectStatus(Arrays.asList(s1.getId(), s2.getId()), RpaConstants.EffectStatus.EFFECTIVE));
        // Only t1 is expected, even though both sheets reference a template; s1 is the only sheet
        // given cell mappings.
        assertEquals(Collections.singletonList(t1.getLong("id")), sheets.getTemplateIds(id));

        // The copy's number is the source number with "copy" appended. It is disabled, keeps model
        // 22, and carries both sheets and their cell data.
        dao.copyRpaIntegration(id);
        DynamicObject copy = QueryServiceHelper.queryOne("eb_rpa_integration", "id,number,status",
                new QFilter("number", "=", number + "copy").toArray());
        long copyId = copy.getLong("id");
        assertEquals(RpaConstants.Status.DISABLE.getValue(), copy.getString("status"));
        RpaIntegration copied = dao.load(copyId);
        assertEquals(22L, copied.getModelId().longValue());
        List<RpaIntegrationSheet> copiedSheets = sheets.load(copyId);
        assertEquals(2, copiedSheets.size());
        RpaIntegrationSheet c1 = "S1".equals(copiedSheets.get(0).getNumber()) ? copiedSheets.get(0) : copiedSheets.get(1);
        assertEquals(json.toString(), cells.load(copyId, c1.getId()).getRefData());
        // A second copy of the same source gets "copy1", because "copy" is already taken.
        dao.copyRpaIntegration(id);
        assertTrue(QueryServiceHelper.exists("eb_rpa_integration", new QFilter("number", "=", number + "copy1").toArray()));

        // Two sheets that point at the same template t1 are refused.
        DynamicObjectCollection twice = new DynamicObjectCollection();
        twice.add(row("S1 a", t1));
        twice.add(row("S2 b", t1));
        assertThrows(KDBizException.class, () -> sheets.saveMapping(id, twice));

        // Deleting the scheme also removes its sheets and cell records, and loading it afterwards
        // throws.
        dao.delete(Collections.singletonList(id));
        assertThrows(KDBizException.class, () -> dao.load(id));
        assertTrue(sheets.load(id).isEmpty());
        assertEquals(0, cells.load(id).length);
    }
}
