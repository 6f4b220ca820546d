/*
 * Verifies that GL balance gathering queries every org chunk of each balance parameter, translates
 * GL period ids to budget periods through the collect scheme's period map, and keeps only balances
 * of accounts in the table-account map. Three orgs each get balances for two accounts in period
 * one and for one account in period two. The second parameter covers only orgs 0 and 2. The chunk
 * size comes from a system property that is set only around the call. An empty parameter list with
 * a null execute scheme is expected to return null.
 */
package kd.epm.eb.business.dataGather.service;

import static kd.epm.eb.business.dataGather.service.DataGatherGLAssInfoServiceTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

class SyncLoadDataForGlServiceTest {

    @Test
    void balancesOfAllOrgChunksAreQueriedAndKeptForTheTableAccounts() {
        ModelFixture.initContext();
        String tag = Long.toString(System.nanoTime(), 36);
        DynamicObject acc1 = save("bd_accountview", "number", "1001" + tag, "dc", 1);
        DynamicObject acc2 = save("bd_accountview", "number", "2001" + tag, "dc", -1);
        DynamicObject p1 = save("bd_period", "number", "202601" + tag);
        DynamicObject p2 = save("bd_period", "number", "202602" + tag);
        // Org ids are collected for the query parameters; each org gets its own balances in the
        // same iteration.
        long[] orgIds = new long[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject org = save("bos_org", "number", "ORG" + i + tag);
            orgIds[i] = org.getLong("id");
            // Period-one values for acc1 are 10, 20 and 30 for orgs 0, 1 and 2. The 999 balances
            // on acc2 must not appear, since only acc1 is in tableAccounts.
            save("gl_balance", "org", org, "account", acc1, "period", p1, "endlocal", new BigDecimal(10 * (i + 1)));
            save("gl_balance", "org", org, "account", acc2, "period", p1, "endlocal", new BigDecimal("999"));
            // Period-two values are 100, 101 and 102; the 101 of org 1 must not appear because q2
            // leaves org 1 out.
            save("gl_balance", "org", org, "account", acc1, "period", p2, "endlocal", new BigDecimal(100 + i));
        }
        DataGatherCollectScheme collect = new DataGatherCollectScheme();
        collect.setGlGather(new DataGatherCollectScheme.GlGather());
        // GL period ids map to budget period numbers, which appear as getEbPeriod on each
        // resulting row.
        Map<Long, String> periods = new HashMap<>();
        periods.put(p1.getLong("id"), "FY2026.M01");
        periods.put(p2.getLong("id"), "FY2026.M02");
        collect.getGlGather().setEbGLYearPeriodMap(periods);
        BalanceQueryParam q1 = param(p1.getLong("id"), orgIds);
        BalanceQueryParam q2 = param(p2.getLong("id"), new long[]{orgIds[0], orgIds[2]});
        Map<Long, String> tableAccounts = Collections.singletonMap(acc1.getLong("id"), "1001" + tag);

        // With split size 2, q1's three orgs form chunks {0,1} and {2}; a dropped last chunk would
        // lose the ORG2 row for M01. The finally block clears the property so later tests use the
        // default.
        System.setProperty("epm.eb.datagather.splitSize", "2");
        List<DataGatherMiddleTable> rows;
        try {
            rows = SyncLoadDataForGlService.getInstance().doQueryGLDataAndAssembly(new DataGatherExecuteScheme(), collect,
                    java.util.Arrays.asList(q1, q2), tableAccounts, null);
            assertNull(SyncLoadDataForGlService.getInstance().doQueryGLDataAndAssembly(null, collect,
                    Collections.<BalanceQueryParam>emptyList(), tableAccounts, null));
        } finally {
            System.clearProperty("epm.eb.datagather.splitSize");
        }
        Map<String, String> got = new TreeMap<>();
        for (DataGatherMiddleTable mt : rows) {
            got.put(mt.getEbPeriod() + "/" + mt.getOrgNumber() + "/" + mt.getAccountNumber(),
                    mt.getValues().get("endlocal").stripTrailingZeros().toPlainString());
        }
        Map<String, String> want = new TreeMap<>();
        for (int i = 0; i < 3; i++) {
            want.put("FY2026.M01/ORG" + i + tag + "/1001" + tag, String.valueOf(10 * (i + 1)));
        }
        // The five expected rows are three orgs in M01 plus orgs 0 and 2 in M02.
        want.put("FY2026.M02/ORG0" + tag + "/1001" + tag, "100");
        want.put("FY2026.M02/ORG2" + tag + "/1001" + tag, "102");
        assertEquals(want, got);
    }

    /**
     * Builds a balance query for one period and the given orgs, selecting only the endlocal amount
     * that the assertions read.
     */
    private static BalanceQueryParam param(long periodId, long[] orgIds) {
        BalanceQueryParam p = new BalanceQueryParam();
        p.setPeriodId(periodId);
        p.setOrgIds(orgIds);
        p.addSelector("endlocal");
        return p;
    }
}
