/*
 * Creates one model fixture for the whole class. It adds a custom property Region on the Entity
 * dimension with the value North, and links member E0102 to North through a raw row. Each test
 * takes the fixture's cache and the model's property cache, and the thread's model cache context
 * is removed afterwards. The tests feed condition lists to analyzeMemberConditionToMember and
 * analyzeMemberConditionToMember2 and compare the member numbers they return.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J18: member-range conditions (member + range, property values, variables, removed rows) to member numbers. */
class AnalyzeRangeUtilsTest {

    private static ModelFixture fx;
    private IModelCacheHelper cache;
    private MemberPropCache props;

    @BeforeAll
    static void model() {
        fx = ModelFixture.create();
        // save here does not set a model, so the property row is given the model explicitly.
        DynamicObject prop = save("eb_customproperty", "model", fx.modelId(), "dimension", fx.dimId("Entity"),
                "number", "Region", "name", "Region", "dseq", 1, "version", 1L);
        DynamicObject north = save("eb_custompropertyvalue", "property", prop.getLong("id"), "number", "North",
                "name", "North", "dseq", 1);
        // Ties member E0102 to the North value under a fresh entry id. This is the only member the
        // Region!North conditions can match.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberpropertyvalue (fid, fentryid, fpropertyvalueid) values (?, ?, ?)",
                fx.memberId("Entity", "E0102"), DB.genGlobalLongId(), north.getLong("id"));
    }

    @BeforeEach
    void caches() {
        ModelFixture.initContext();
        cache = fx.cache();
        // Fetches the model's property cache, creating it if absent, after the context is
        // initialised.
        props = MemberPropCacheService.getOrCreate(fx.modelId());
    }

    @AfterEach
    void clear() {
        // Drops the thread's cached model data so the next test starts without it.
        ModelCacheContext.remove();
    }

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Uses the number for both code fields and passes the range as a string. The removed flag
     * marks members to take out of the result.
     */
    private static MemberCondition cond(String number, int range, boolean removed) {
        MemberCondition c = new MemberCondition(null, number, number, null, String.valueOf(range));
        c.setRemoveBoolean(removed);
        return c;
    }

    /**
     * A property condition whose long number takes the form property!value, here always with range
     * "10".
     */
    private static MemberCondition prop(String longNumber) {
        MemberCondition c = new MemberCondition(null, longNumber, longNumber, null, "10");
        c.setProp(true);
        c.setLongnumber(longNumber);
        return c;
    }

    /**
     * Evaluates on Entity's base view, with vars optional and one argument passed as null.
     */
    private Set<String> run(List<MemberCondition> conds, Map<String, Map<String, Set<String>>> vars, boolean onlyLeaf,
            CustomAttributeRelationTypeEnum rel) {
        return AnalyzeRangeUtils.analyzeMemberConditionToMember("Entity", fx.baseViewId("Entity"), conds, cache, props,
                vars, null, onlyLeaf, rel);
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    @Test
    void rangesUnionMinusRemovedRows() {
        // The removed E0102 condition takes E0102 out of the members that E01 brings in.
        assertEquals(set("E01", "E0101"), run(Arrays.asList(cond("E01", 50, false), cond("E0102", 10, true)), null, false, null));
        assertEquals(set("E0101", "E0102"), run(Collections.singletonList(cond("Entity", 50, false)), null, true, null));
        // With union, E01 alone is joined by E0102 from the North property.
        assertEquals(set("E01", "E0102"), run(Arrays.asList(cond("E01", 10, false), prop("Region!North")), null, false,
                CustomAttributeRelationTypeEnum.union));
        // With intersection, only E0102 is both in E01's range and tagged North.
        assertEquals(set("E0102"), run(Arrays.asList(cond("E01", 50, false), prop("Region!North")), null, false,
                CustomAttributeRelationTypeEnum.intersection));
        // Evaluated in the fixture's entity view rather than the base view, the result is E0101
        // alone.
        assertEquals(set("E0101"), AnalyzeRangeUtils.analyzeMemberConditionToMember("Entity", fx.entityViewId(),
                Collections.singletonList(cond("E01", 40, false)), cache, props, null, null, false, null));
    }

    @Test
    void variablesNeedAValue() {
        // Maps each dimension to variable names, and each name to member numbers. Here @Ent stands
        // for E01.
        Map<String, Map<String, Set<String>>> vars = Collections.singletonMap("Entity",
                Collections.singletonMap("@Ent", Collections.singleton("E01")));
        assertEquals(set("E0101", "E0102"), run(Collections.singletonList(cond("@Ent", 20, false)), vars, false, null));
        // A variable with no value for the dimension throws, and the message names both the
        // dimension and the variable.
        KDBizException e = assertThrows(KDBizException.class,
                () -> run(Collections.singletonList(cond("@Other", 20, false)), vars, false, null));
        assertTrue(e.getMessage().contains("Entity") && e.getMessage().contains("@Other"), e.getMessage());
    }

    @Test
    void formulaConditionsWithViewAndRelation() {
        // cond returns f7.MemberCondition, so it must be a subtype of the formula MemberCondition
        // for these assignments to compile.
        kd.epm.eb.common.dao.formula.MemberCondition all = cond("E01", 50, false);
        all.setViewId(String.valueOf(fx.baseViewId("Entity")));
        kd.epm.eb.common.dao.formula.MemberCondition north = prop("Region!North");
        List<kd.epm.eb.common.dao.formula.MemberCondition> conds = Arrays.asList(all, north, cond("E0101", 10, true));
        // The relation is passed as a string. With "union" the result holds all three members.
        assertEquals(set("E01", "E0101", "E0102"),
                AnalyzeRangeUtils.analyzeMemberConditionToMember2("Entity", conds, "union", cache, props, null, false));
        // With "intersection" only E0102, the North member, remains.
        assertEquals(set("E0102"),
                AnalyzeRangeUtils.analyzeMemberConditionToMember2("Entity", conds, "intersection", cache, props, null, false));
        // Setting the final flag leaves E0101 and E0102, and E01 drops out.
        assertEquals(set("E0101", "E0102"),
                AnalyzeRangeUtils.analyzeMemberConditionToMember2("Entity", conds, "union", cache, props, null, true));
    }
}
