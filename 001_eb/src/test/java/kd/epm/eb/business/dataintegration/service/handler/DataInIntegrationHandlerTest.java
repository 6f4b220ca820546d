/*
 * Runs GL-sourced integration schemes through helpers from DataIntegrationInTaskTest and checks
 * logs and written cells. The first test shows that a rerun keeps cells whose source balance was
 * deleted, while a run with the last runNow argument set to true clears them. The second shows
 * that mapping to a non-leaf period fails every row with a detail message, and that a scheme whose
 * mappings are cut to ten ends in status "3" with no cells. The model cache is removed after each
 * test.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import static kd.epm.eb.task.DataIntegrationInTaskTest.cells;
import static kd.epm.eb.task.DataIntegrationInTaskTest.glScheme;
import static kd.epm.eb.task.DataIntegrationInTaskTest.maps;
import static kd.epm.eb.task.DataIntegrationInTaskTest.runNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

class DataInIntegrationHandlerTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    @Test
    void rerunOverwritesAndDelOldDataClearsCellsNoLongerInTheSource() {
        ModelFixture f = ModelFixture.create("7");
        DynamicObject scheme = glScheme(f, "H1" + f.modelNumber(), true, maps());
        assertEquals("4", runNow(f, scheme.getLong("id"), false).getString("status"));
        // The first calc org's id locates the A0102 balance, which is then deleted so the source
        // no longer has that row.
        long orgId = scheme.getDynamicObjectCollection("calorgentry").get(0).getLong("orgid");
        DynamicObject gone = QueryServiceHelper.queryOne("gl_balance", "id",
                new QFilter("org", "=", orgId).and("account.number", "=", "A0102").toArray());
        DeleteServiceHelper.delete("gl_balance", new QFilter("id", "=", gone.getLong("id")).toArray());

        // Rerunning with false leaves the A0102 cell at its earlier 15, even though its balance is
        // gone.
        assertEquals("4", runNow(f, scheme.getLong("id"), false).getString("status"));
        assertEquals("100", cells(f).get("E0101/A0101"));
        assertEquals("15", cells(f).get("E0101/A0102"));
        // With true, A0101 is rewritten as 100 and the A0102 cell disappears.
        DynamicObject log = runNow(f, scheme.getLong("id"), true);
        assertEquals("4", log.getString("status"));
        assertEquals("100", cells(f).get("E0101/A0101"));
        assertNull(cells(f).get("E0101/A0102"));
    }

    @Test
    void rowsWithNonLeafMembersFailAndAnUnmappedDimensionStopsTheScheme() {
        ModelFixture f = ModelFixture.create("7");
        String[][] nonLeaf = maps();
        // The third mapping's member number is replaced with a quarter, so both rows fail
        // (failcount 2). The detail message is the one for a missing or non-leaf member.
        nonLeaf[2][2] = "FY2026.Q1";
        DynamicObject scheme = glScheme(f, "H2" + f.modelNumber(), true, nonLeaf);
        DynamicObject log = runNow(f, scheme.getLong("id"), false);
        assertEquals("3", log.getString("status"));
        assertEquals(2L, log.getLong("failcount"));
        DynamicObject detail = QueryServiceHelper.queryOne("eb_integration_logdetail", "message",
                new QFilter("mainlogid", "=", log.getLong("id")).toArray());
        assertTrue(detail.getString("message").contains("指定的维度成员不存在或非明细"), detail.getString("message"));

        // Arrays.copyOf to length 10 drops every mapping past the tenth; the run ends in status
        // "3" and writes no cells.
        DynamicObject unmapped = glScheme(f, "H3" + f.modelNumber(), true, Arrays.copyOf(maps(), 10));
        assertEquals("3", runNow(f, unmapped.getLong("id"), false).getString("status"));
        assertTrue(cells(f).isEmpty());
    }
}
