/*
 * Checks that the outbound select command for a dataset includes every model dimension and fills
 * each dimension's filter from one of several sources. Entity uses the explicitly passed members,
 * and Currency and Version, named in the given set, get CNY/USD and V01/V02. The remaining
 * dimensions each get a single expected member. Account holds only accounts assigned to the
 * dataset. The thread's model cache is removed after the test.
 */
package kd.epm.eb.business.dataintegration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.testkit.ModelFixture;

class DataIntegrationOutServiceTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Set equality compares contents only, so the LinkedHashSet's order does not affect the
     * assertions.
     */
    private static Set<String> set(String... s) {
        return new LinkedHashSet<>(Arrays.asList(s));
    }

    @Test
    void selectCoversEveryDimensionWithGivenMappedDefaultAndDatasetAccountMembers() {
        ModelFixture f = ModelFixture.create("7");
        // Only A0102 is assigned to the dataset, so Account's filter should contain it and leave
        // out A0101.
        DynamicObject acc = BusinessDataServiceHelper.loadSingle(f.memberId("Account", "A0102"), "epm_accountmembertree");
        acc.set("dataset", f.datasetId());
        SaveServiceHelper.save(new DynamicObject[]{acc});
        IModelCacheHelper cache = f.cache();
        List<Member> entities = Arrays.asList(cache.getMember("Entity", 0L, "E0101"), cache.getMember("Entity", 0L, "E0102"));
        // Arguments are the dataset, the dimension numbers in the set, explicit members per
        // dimension, and the model cache from the fixture.
        SelectCommandInfo info = DataIntegrationOutService.getInstance().getSciInfo(f.datasetId(),
                new HashSet<>(Arrays.asList("Currency", "Version")), Collections.singletonMap("Entity", entities), cache);

        Map<String, java.util.Set<String>> filters = info.getFilters();
        // The select must list exactly as many dimensions as the model has.
        assertEquals(f.dimNumbers().size(), info.getDimensions().size());
        assertEquals(set("E0101", "E0102"), filters.get("Entity"));
        assertEquals(set("CNY", "USD"), filters.get("Currency"));
        assertEquals(set("V01", "V02"), filters.get("Version"));
        assertEquals(set("CurrentPeriod"), filters.get("ChangeType"));
        assertEquals(set("EntityInput"), filters.get("AuditTrail"));
        assertEquals(set("ICTotal"), filters.get("InternalCompany"));
        assertEquals(set("Money"), filters.get("Metric"));
        assertEquals(set("DataType"), filters.get("DataType"));
        assertTrue(filters.get("Account").contains("A0102"));
        assertFalse(filters.get("Account").contains("A0101"));
    }
}
