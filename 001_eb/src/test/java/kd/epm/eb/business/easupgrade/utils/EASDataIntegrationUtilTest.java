/*
 * Tests EAS upgrade helpers. The default map category and the default member maps per dimension
 * are created on the first call and the same ids are returned afterwards. Execution progress is a
 * percentage of an action's logs. Filter conversion leaves fdatatype values unchanged. The
 * thread's model cache is removed after each test.
 */
package kd.epm.eb.business.easupgrade.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

class EASDataIntegrationUtilTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    @Test
    void defaultCategoryAndMemberMapsAreCreatedOnceWithExistingLeaves() {
        ModelFixture f = ModelFixture.create();
        Long cat = EASDataIntegrationUtil.getDefaultMapCat(f.modelId());
        // A second call returns the same id, so no second default category is created.
        assertEquals(cat, EASDataIntegrationUtil.getDefaultMapCat(f.modelId()));

        Long currencyMap = EASDataIntegrationUtil.getDefaultMemberMapIfEAS(f.cache(), "Currency", cat);
        Long dataTypeMap = EASDataIntegrationUtil.getDefaultMemberMapIfEAS(f.cache(), "DataType", cat);
        assertEquals(currencyMap, EASDataIntegrationUtil.getDefaultMemberMapIfEAS(f.cache(), "Currency", cat));
        // entries maps source number to target number; as a TreeMap its toString is sorted by
        // source number.
        assertEquals("{BB01=CNY}", entries(currencyMap).toString());
        assertEquals("{ActData=Actual, BgData=Budget}", entries(dataTypeMap).toString());
        // The created member map is filed under the default category passed in.
        assertEquals(cat.longValue(), BusinessDataServiceHelper.loadSingle(dataTypeMap, "eb_integration_map").getLong("mapcat"));

        // For Version, no map numbered "Version_default" is saved for the model.
        EASDataIntegrationUtil.getDefaultMemberMapIfEAS(f.cache(), "Version", cat);
        assertNull(QueryServiceHelper.queryOne("eb_integration_map", "id", new QFilter("modelid", "=", f.modelId())
                .and("number", "=", "Version_default").toArray()));
    }

    @Test
    void progressCountsLogsThatAreNoLongerWaitingOrRunning() {
        ModelFixture.initContext();
        // nanoTime serves as an action id that no log has yet; with no logs the progress is 100.
        long action = System.nanoTime();
        assertEquals(100, EASDataIntegrationUtil.getExecProgress(action));
        for (String status : new String[]{"4", "3", "2", "1"}) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
            log.set("actionid", action);
            log.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
        // Two of the four logs count, so the progress is 2 × 100 / 4 = 50.
        assertEquals(50, EASDataIntegrationUtil.getExecProgress(action));
    }

    @Test
    void filterValuesOfOtherFieldsAreKept() {
        Map<String, List<String>> filter = new HashMap<>();
        // The list is a mutable ArrayList, so an in-place change by the conversion would show in
        // the assertion.
        filter.put("fdatatype", new ArrayList<>(Arrays.asList("BgData", "ActData")));
        EASDataIntegrationUtil.convertFilterParamMap(filter, 1L);
        assertEquals(Arrays.asList("BgData", "ActData"), filter.get("fdatatype"));
    }

    /**
     * Loads a saved member map and returns its entry rows as source number to target number;
     * duplicate source numbers would keep only the last.
     */
    private static Map<String, String> entries(Long mapId) {
        Map<String, String> map = new TreeMap<>();
        for (DynamicObject e : BusinessDataServiceHelper.loadSingle(mapId, "eb_integration_map").getDynamicObjectCollection("entryentity")) {
            map.put(e.getString("sourcenumber"), e.getString("targetnumber"));
        }
        return map;
    }
}
