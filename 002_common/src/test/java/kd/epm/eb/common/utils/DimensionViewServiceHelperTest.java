/*
 * Tests how DimensionViewServiceHelper resolves views on a ModelFixture model. It covers the base
 * view of each dimension and the view a business model or dataset assigns to a dimension. It also
 * covers the analysis views built on a base view. The fixture gives Entity a view other than its
 * base and leaves some dimensions without one, and the cases show these resolve to 0 or null
 * rather than throwing. Analysis views are written both through the save helper and straight into
 * t_eb_dimensionview. The model cache context is removed after each test.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J23: base, custom and analysis views of dimensions, per model, dataset and business model. */
class DimensionViewServiceHelperTest {

    /**
     * The tests call both instance and static methods of the helper.
     */
    private final DimensionViewServiceHelper helper = DimensionViewServiceHelper.getInstance();

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
    }

    /** An analysis view (usage 1) on the base view of the dimension. */
    private static long analysisView(ModelFixture fx, String dim, String number) {
        // The id comes from DB.genGlobalLongId and is set explicitly, so the saved entity and the
        // raw table row share it.
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        long id = DB.genGlobalLongId();
        long base = fx.baseViewId(dim);
        v.set("id", id);
        v.set("model", fx.modelId());
        v.set("dimension", fx.dimId(dim));
        v.set("number", number);
        v.set("name", number);
        v.set("source", "0");
        v.set("usage", "1");
        v.set("baseview", base);
        SaveServiceHelper.save(new DynamicObject[]{v});
        // Also writes the view as a row of t_eb_dimensionview, with fparentid and fbaseviewid both
        // set to the base view, so queries on that table find it too.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dimensionview (fid, fnumber, fmodelid, fdimensionid, fsource, "
                + "fusage, fparentid, fbaseviewid) values (?, ?, ?, ?, ?, ?, ?, ?)", id, number, fx.modelId(),
                fx.dimId(dim), "0", "1", base, base);
        return id;
    }

    @Test
    void baseAndBusinessModelViews() {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        long entBase = fx.baseViewId("Entity");
        // queryBaseViewId takes a dimension id and queryBaseViewIdByNumber a dimension number;
        // Metric has no base view and gives 0.
        assertEquals(entBase, helper.queryBaseViewId(m, fx.dimId("Entity")).longValue());
        assertEquals(fx.baseViewId("Project"), helper.queryBaseViewIdByNumber(m, "Project"));
        assertEquals(0L, helper.queryBaseViewIdByNumber(m, "Metric").longValue());
        // isBaseView is true for a base view and for null, and false for the fixture's Entity
        // view.
        assertTrue(helper.isBaseView(entBase));
        assertFalse(helper.isBaseView(fx.entityViewId()));
        assertTrue(helper.isBaseView(null));

        // Dimensions without a view still appear in the result, mapped to 0.
        Map<Long, Long> byDim = helper.queryViewIdByDimIds(Arrays.asList(fx.dimId("Entity"), fx.dimId("Account"),
                fx.dimId("ChangeType"), fx.dimId("Metric")));
        assertEquals(entBase, byDim.get(fx.dimId("Entity")).longValue());
        assertEquals(fx.baseViewId("Account"), byDim.get(fx.dimId("Account")));
        assertEquals(0L, byDim.get(fx.dimId("ChangeType")).longValue());
        assertEquals(0L, byDim.get(fx.dimId("Metric")).longValue());

        // Only the fixture's business model refers to the Entity view.
        assertEquals(Collections.singletonList(fx.busModelId()), helper.getBusModelOfRefView(fx.entityViewId()));
        // Per business model, Entity resolves to its assigned view, Project to its base view and
        // Account to 0.
        assertEquals(fx.entityViewId(), DimensionViewServiceHelper.getViewIdByBusModelId(fx.busModelId(), "Entity").longValue());
        assertEquals(fx.baseViewId("Project"), DimensionViewServiceHelper.getViewIdByBusModelId(fx.busModelId(), "Project"));
        assertEquals(0L, DimensionViewServiceHelper.getViewIdByBusModelId(fx.busModelId(), "Account").longValue());
        // By dataset, Entity resolves to its view. Given the fixture's business-model view map,
        // Account gives null; with a null map, the lookup still finds the Entity view.
        assertEquals(fx.entityViewId(), DimensionViewServiceHelper.getViewId(fx.datasetId(), "Entity").longValue());
        assertNull(DimensionViewServiceHelper.getViewId(fx.busModelViews(), fx.datasetId(), "Account", null));
        assertEquals(fx.entityViewId(), DimensionViewServiceHelper.getViewId(null, fx.datasetId(), "Entity", null).longValue());
        // Maps view id to view number; the Entity view's number starts with ENTV.
        assertEquals("ENTV", DimensionViewServiceHelper.getViewIdNumberByModelId(m).get(fx.entityViewId()).substring(0, 4));
    }

    @Test
    void viewOfDatasetHonoursIsAll() {
        ModelFixture fx = ModelFixture.create();
        // With isAll true, a dimension the dataset assigns no view gets its base view, and with
        // false it gets 0; Entity, which has a view, gets that view even with false.
        assertEquals(fx.baseViewId("InternalCompany"), DimensionViewServiceHelper.getViewId(fx.datasetId(), "InternalCompany", true));
        assertEquals(0L, DimensionViewServiceHelper.getViewId(fx.datasetId(), "InternalCompany", false).longValue());
        assertEquals(fx.entityViewId(), DimensionViewServiceHelper.getViewId(fx.datasetId(), "Entity", false).longValue());
    }

    @Test
    void analysisViewsOfABaseView() {
        ModelFixture fx = ModelFixture.create();
        long m = fx.modelId();
        // A single analysis view, AV1, on the Entity base view.
        long av = analysisView(fx, "Entity", "AV1");
        long entBase = fx.baseViewId("Entity");
        // A base view id of 0 and the actual base view id both return AV1.
        assertEquals(Collections.singleton(av), DimensionViewServiceHelper.queryAnalyseViewIdByUse(m, 0L, fx.dimId("Entity")));
        assertEquals(Collections.singleton(av), DimensionViewServiceHelper.queryAnalyseViewIdByUse(m, entBase, fx.dimId("Entity")));
        assertEquals(Collections.singletonMap(av, "AV1"), DimensionViewServiceHelper.getAnalyseViews(m, entBase));
        // A null base view gives an empty map.
        assertTrue(DimensionViewServiceHelper.getAnalyseViews(m, null).isEmpty());
        // Groups by base view id; each group maps view number to id and includes the base view
        // itself under Entity_BASE.
        Map<String, Long> all = DimensionViewServiceHelper.queryAllAnalyseView(m).get(entBase);
        assertEquals(av, all.get("AV1").longValue());
        assertEquals(entBase, all.get("Entity_BASE").longValue());
        // Each dimension's view widens to the set of that view plus its analysis views.
        assertEquals(new java.util.HashSet<>(Arrays.asList(entBase, av)),
                DimensionViewServiceHelper.getViewIncludeAnalyse(Collections.singletonMap("Entity", entBase)).get("Entity"));

        Map<String, Long> views = new LinkedHashMap<>();
        views.put("Entity", av);
        views.put("Project", fx.baseViewId("Project"));
        // Filters the map in place by usage "1": the Project base view is removed and the analysis
        // view stays.
        DimensionViewServiceHelper.filterViewsByUsage(views, "1", null);
        assertEquals(Collections.singletonMap("Entity", av), views);

        Map<String, Long> dimViews = Collections.singletonMap("Entity", av);
        // Leaf status is read through the analysis view: E0101 is a leaf there and E01 is not.
        assertTrue(DimensionViewServiceHelper.isLeaf(fx.cache(), dimViews, true, "Entity", "E0101", null));
        assertFalse(DimensionViewServiceHelper.isLeaf(fx.cache(), dimViews, true, "Entity", "E01", null));
    }
}
