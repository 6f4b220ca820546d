/*
 * Tests the dynamic-calc sync. syncDynamicCalc pushes the Account and Entity trees to the cube so
 * that parents aggregate their children with each member's aggoprt sign. A second overload builds
 * metadata items member by member, using cube params that carry store levels. updateDatasetMeta
 * syncs the dataset cube of a non-EB model. Cells are written and read through the
 * BgmdShrekDaoTest helpers, and every value is read on the Money metric.
 */
package kd.epm.eb.common.shrek.service.impl;

import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.at;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.range;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.read;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.testkit.ModelFixture;

class DynamicCalcTest {

    /**
     * Loads the member from its dimension's member tree entity, changes aggoprt and saves it, so
     * that a later sync sees the new sign.
     */
    private static void aggType(ModelFixture f, String dim, String member, String sign) {
        DynamicObject m = BusinessDataServiceHelper.loadSingle(f.memberId(dim, member),
                SysDimensionEnum.getEnumByNumber(dim).getMemberTreemodel());
        m.set("aggoprt", sign);
        SaveServiceHelper.save(new DynamicObject[]{m});
    }

    /**
     * Each member spec narrows its dimension, and Metric is fixed to Money. The result is null
     * when no cell comes back.
     */
    private static BigDecimal value(ModelFixture f, String... members) {
        Map<String, Set<String>> filter = range(members);
        filter.put("Metric", Collections.singleton("Money"));
        return (BigDecimal) read(f, filter, null).get(at(f, members));
    }

    /** Syncs Account and Entity; members not yet in the cube are left out of their parents' factors. */
    private static void sync(ModelFixture f) {
        IModelCacheHelper cache = f.cache();
        Model model = cache.getModelobj();
        OlapConnection conn = EbShrekOlapServiceHelper.getConnection(model);
        // The finally block closes the connection even when a sync throws.
        try {
            for (String dim : new String[]{"Account", "Entity"}) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, f.cubeNumber(), dim,
                        cache.getDimension(dim).getAllMembers());
            }
        } finally {
            conn.Close();
        }
    }

    @Test
    void syncMakesParentsAggregateTheirChildrenWithTheirSigns() {
        ModelFixture f = ModelFixture.create();
        aggType(f, "Account", "A0102", "-");
        aggType(f, "Entity", "E0102", "~");
        write(f, null, at(f), new BigDecimal("10"), at(f, "Entity=E0102"), new BigDecimal("4"),
                at(f, "Account=A0102"), new BigDecimal("3"));
        sync(f);
        // The asserted 7 is 10 minus A0102's 3, with E0102's 4 left out of E01 because of its "~"
        // sign.
        assertEquals(0, new BigDecimal("7").compareTo(value(f, "Entity=E01", "Account=A01")));
        assertEquals(0, new BigDecimal("4").compareTo(value(f, "Account=A01", "Entity=E0102")));
        // After one sync the roots are empty: E01 and A01 were not in the cube yet when their
        // parents' factors were built.
        assertNull(value(f, "Entity=Entity", "Account=Account"));
        sync(f);
        // The second sync finds E01 and A01 in the cube and adds them as factors of the roots.
        assertEquals(0, new BigDecimal("7").compareTo(value(f, "Entity=Entity", "Account=Account")));
        OlapReadOption stored = new OlapReadOption();
        stored.setExcludeDynamicCalcResult(true);
        // With dynamic results excluded nothing is read at E01, so its value is calculated, not
        // stored.
        assertTrue(read(f, range("Metric=Money", "Entity=E01"), stored).isEmpty());
    }

    @Test
    void storeLevelsMakeParentsDynamicCalcAndStored() {
        ModelFixture f = ModelFixture.create();
        // Stores cube params for this model whose storelevel value is "2,x".
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)",
                DB.genGlobalLongId(), f.modelId(), ShrekParamUtils.CUBE_PARAMS_EPM_NODE_ID,
                "{\"model\":{\"id\":" + f.modelId() + "},\"storelevel\":\"2,x\"}");
        List<MetadataItem> items = new ArrayList<>();
        // Two passes append every item twice; the merge function below keeps the later item for
        // each name.
        for (int i = 0; i < 2; i++) {
            ShrekParamUtils.CubeParams params = ShrekParamUtils.getCubeParamsByCache(f.modelId());
            for (Member m : f.cache().getDimension("BudgetPeriod").getAllMembers()) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc("BudgetPeriod", m, false, null, items, params);
            }
        }
        Map<String, MemberMetadataItem> byName = items.stream().map(it -> (MemberMetadataItem) it)
                .collect(Collectors.toMap(MetadataItem::getName, it -> it, (a, b) -> b));
        assertEquals(MemberStorageTypes.DynamicCalc, byName.get("BudgetPeriod").getStorageType());
        // FY2026, on level 2 of the tree, is the member made DynamicCalcAndStored. The root and
        // the other parents stay DynamicCalc, and leaves are Stored with no factors.
        assertEquals(MemberStorageTypes.DynamicCalcAndStored, byName.get("FY2026").getStorageType());
        assertEquals(MemberStorageTypes.DynamicCalc, byName.get("FY2026.Q1").getStorageType());
        assertEquals(MemberStorageTypes.Stored, byName.get("FY2026.M01").getStorageType());
        assertEquals(Collections.emptyList(), byName.get("FY2026.M01").getFactors());
        // A parent's factors follow its children's order in the tree.
        assertEquals("FY2026.M01,FY2026.M02,FY2026.M03", byName.get("FY2026.Q1").getFactors().stream()
                .map(AggFactorMetadataItem::getName).collect(Collectors.joining(",")));
    }

    @Test
    void updateDatasetMetaSyncsTheEntityOfEveryDatasetCubeOfANonEbModel() {
        // Report type "7" is not an EB type, so the cube is named after the dataset rather than
        // the model.
        ModelFixture f = ModelFixture.create("7");
        write(f, null, at(f), new BigDecimal("2"), at(f, "Entity=E0102"), new BigDecimal("3"));
        ShrekParamUtils.updateDatasetMeta(f.modelId());
        // E01 only returns 2 + 3 = 5 after updateDatasetMeta has synced the Entity dimension.
        assertEquals(0, new BigDecimal("5").compareTo(value(f, "Entity=E01")));
    }
}
