/*
 * Tests how model parameters are read through ParamServiceHelper and the utilities built on it.
 * Settings come from JSON rows in t_eb_param_setting, keyed by model and parameter-tree node, and
 * platform-wide values come from t_eb_param. Each test creates fresh models, so a second model
 * with no rows shows the defaults. When several nodes hold the same key, the order of the node
 * list decides the value, not the insertion order, even if a later node was read first. The model
 * cache context is removed after each test so values read in one test are not served to the next.
 */
package kd.epm.eb.common.params;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.member.f7.MemberParamsUtils.F7Params;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J5: model parameter settings read from t_eb_param_setting / t_eb_param (defaults when absent). */
class ParamServiceHelperTest {

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
    }

    /**
     * Inserts one setting row under a new global id; the JSON is stored as given and parsed by the
     * readers under test.
     */
    private static void setting(long modelId, long nodeId, String json) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_setting (fid, fmodelid, fnodeid, fparams) values (?, ?, ?, ?)",
                DB.genGlobalLongId(), modelId, nodeId, json);
    }

    @Test
    void settingsOfTheModelOverrideDefaults() {
        long m = ModelFixture.create().modelId();
        long other = ModelFixture.create().modelId();
        // Node 12 holds the adjust keys and node 22 the integration keys; adjustnotleaf has an
        // empty entry between its commas, which the parsed dims list drops, leaving Entity and
        // Account.
        setting(m, 12L, "{\"adjust\":true,\"approveeditnoleafcell\":true,\"approveedit\":\"1\",\"adjustnotleaf\":\"Entity,,Account\"}");
        setting(m, 22L, "{\"orgpagesize\":50,\"checkdatalock\":false}");

        assertTrue(CommonUtils.approveAdjust(m));
        // The second model has no rows, so it gets the defaults: adjust off, data lock check on,
        // and a null setting map for node 12.
        assertFalse(CommonUtils.approveAdjust(other));
        assertEquals(Integer.valueOf(50), CommonUtils.integraitonOrgPageSize(m));
        assertFalse(CommonUtils.integraitonDatalock(m));
        assertTrue(CommonUtils.integraitonDatalock(other));
        assertEquals("1", CommonUtils.getReportColorType(m));
        // A key absent from the node's JSON yields null.
        assertNull(ParamServiceHelper.queryParam(m, Collections.singletonList(12L), "nosuchkey"));
        assertNull(ParamServiceHelper.queryParamSettingMap(other, 12L));

        AdjustParam adjust = CommonUtils.getAdjustParam(m);
        assertTrue(adjust.isAdjust() && adjust.isApproveedit() && adjust.isApproveeditnoleafcell());
        assertEquals(Arrays.asList("Entity", "Account"), adjust.getDims());
        assertFalse(CommonUtils.getAdjustParam(other).isAdjust());
    }

    @Test
    void earlierNodeTakesPriority() {
        long m = ModelFixture.create().modelId();
        // Node 16 is inserted before node 11, yet node 11's true wins, because the query lists 11
        // first.
        setting(m, 16L, "{\"editnoleafcell\":false}");
        setting(m, 11L, "{\"editnoleafcell\":true}");
        assertTrue(CommonUtils.editNoLeafCell(m));
        assertTrue((Boolean) ParamServiceHelper.queryParam(m, Arrays.asList(11L, 16L), "editnoleafcell"));
        // Asked for node 16 alone, its stored false is returned; the supplier default true is not
        // used when the node holds the key.
        assertEquals(Boolean.FALSE, ParamServiceHelper.queryParam(m, 16L, "editnoleafcell", () -> true));
    }

    @Test
    void earlierNodeWinsOverALaterNodeAlreadyCached() {
        long m = ModelFixture.create().modelId();
        setting(m, 16L, "{\"editnoleafcell\":false}");
        setting(m, 11L, "{\"editnoleafcell\":true}");
        // Reading node 16 first loads its false before the whole-model lookup, which must still
        // prefer node 11's true.
        assertEquals(Boolean.FALSE, ParamServiceHelper.queryParam(m, 16L, "editnoleafcell", () -> true));
        assertTrue(CommonUtils.editNoLeafCell(m));
    }

    @Test
    void platformAndTreeCodeParameters() {
        // A unique key cannot collide with existing parameters; the epm_param_cache entry is
        // dropped so the new row is read.
        String key = "t7key" + DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param (fid, fnumber, fvalue) values (?, ?, ?)",
                DB.genGlobalLongId(), key, "on");
        Cache.get().remove("epm_param_cache");
        assertEquals("on", ParamServiceHelper.queryParam(key, "off"));
        // A key with no row returns the given default.
        assertEquals("off", ParamServiceHelper.queryParam(key + "x", "off"));

        ModelFixture fx = ModelFixture.create();
        // A new tree node with the BUDGET_CONTROL code lets the control-parameter utilities find
        // this model's setting row through that code.
        long node = DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param_tree (fid, fcode) values (?, ?)",
                node, ParamTreeTypeEnum.BUDGET_CONTROL.getCode());
        setting(fx.modelId(), node, "{\"lock_orgunit\":true,\"reduce_adjust\":false,\"reduce_redistribute\":true,"
                + "\"balancecheckprecision\":\"2\"}");
        assertTrue(ControlParamsSettingUtil.isLockOrgUnit(fx.modelId()));
        assertTrue(ControlParamsSettingUtil.isOpenReduceBill(fx.modelId()));
        // The call without a type gives true and the call with type "1" gives false for the same
        // stored row.
        assertFalse(ControlParamsSettingUtil.isOpenReduceBill(fx.modelId(), "1"));
        // Model id 1 has no setting, so only the fixture model appears, with precision 2 parsed
        // from the string "2".
        assertEquals(Collections.singletonMap(fx.modelId(), 2), ControlParamsSettingUtil
                .getBalanceCheckPrecisionByModelSet(new LinkedHashSet<>(Arrays.asList(fx.modelId(), 1L))));
        // No occupation key is stored in the JSON, so false comes back.
        assertFalse(ControlParamsSettingUtil.isBalanceCheckOccupation(fx.modelId()));

        // F7 settings sit on the fixed node F7PARAMS_EB_NODE_ID; the selected dims come from the
        // ids nested under fbasedataid.
        setting(fx.modelId(), MemberParamsUtils.F7PARAMS_EB_NODE_ID, "{\"model\":{\"id\":" + fx.modelId()
                + "},\"selecteddims\":[{\"fbasedataid\":{\"id\":" + fx.dimId("Account") + "}},{\"fbasedataid\":{\"id\":"
                + fx.dimId("Entity") + "}}],\"longnamenumdisplay\":\"Entity,Account\",\"perioduserdefine\":true}");
        // Read twice, so a cached second read must match the first.
        for (int i = 0; i < 2; i++) {
            F7Params p = MemberParamsUtils.getF7ParamsByCache(fx.modelId());
            assertEquals(fx.modelId(), p.getModelId());
            assertEquals(new HashSet<>(Arrays.asList(fx.dimId("Account"), fx.dimId("Entity"))), p.getSelectedDims());
        }
        assertEquals(Arrays.asList("Entity", "Account"), MemberParamsUtils.getLongNameNumDisplayParamsByCache(fx.modelId()));
        assertTrue(MemberParamsUtils.isPeriodUserDefine(fx.modelId()));
        // Drops this model's F7 cache entry so it does not outlive the test.
        MemberParamsUtils.clearF7ParamsByCache(fx.modelId());
    }
}
