/*
 * Tests template permission lookups built from eb_templateuser_entity records. Each record ties a
 * user or user group to a template, and optionally to an entity member with a range code;
 * bos_usergroupstaff links the user to the group. The test first runs as the fixture's context
 * user, who has all permissions, then switches the request context to the new user. tearDown
 * removes the model cache and restores the fixture context, so the switched user does not carry
 * over to the next test.
 */
package kd.epm.eb.business.templateperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.testkit.ModelFixture;

class TemplatePermServiceHelperTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
        ModelFixture.initContext();
    }

    private static void save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Saves one budget-type record ("0") granting the template to a user or group id. An entity id
     * of 0 with an empty range stands for no entity.
     */
    private static void perm(ModelFixture fx, long user, long template, long entity, String range) {
        save("eb_templateuser_entity", "modelid", fx.modelId(), "userid", user, "usertype", "user", "templateid", template,
                "templatetype", "0", "entityid", entity, "entity_range", range, "entity_exclude", false, "entitytype", "0");
    }

    /** J1, J2: a user's templates through own and group records, entity ranges covering the chosen entity; admin sees all */
    @Test
    void userTemplatePermissions() {
        ModelFixture fx = ModelFixture.create();
        long user = DB.genGlobalLongId();
        long group = DB.genGlobalLongId();
        long t1 = 1L, t2 = 2L, t3 = 3L, t4 = 4L;
        save("bos_usergroupstaff", "user", user, "usergroup", group);
        // t1 is on E01 with range code "50", t2 has no entity, t3 belongs to another user, and t4
        // goes to the group on E0102 with range code "10".
        perm(fx, user, t1, fx.memberId("Entity", "E01"), "50");
        perm(fx, user, t2, 0L, "");
        perm(fx, DB.genGlobalLongId(), t3, 0L, "");
        perm(fx, group, t4, fx.memberId("Entity", "E0102"), "10");

        // Before the switch, the fixture's context user is expected to have all permission.
        assertTrue(TemplatePermServiceHelper.getUserTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, (Long) fx.memberId("Entity", "E0101")).isHasAllPerm());
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setUserId(String.valueOf(user));
        long e0101 = fx.memberId("Entity", "E0101");
        long e0102 = fx.memberId("Entity", "E0102");
        // The expected results: t1's range on E01 covers E0101, t2 with no entity covers any
        // entity, and t3 belongs to someone else. t4 reaches E0102 but not E0101.
        assertTrue(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t1, e0101));
        assertTrue(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t2, e0101));
        assertFalse(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t3, e0101));
        assertFalse(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t4, e0101));
        assertTrue(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t4, e0102));
        TemplateUserQueryResult byModel = TemplatePermServiceHelper.getUserTemplatePermByModel(fx.modelId(), TemplateTypeEnum.BUDGET);
        assertFalse(byModel.isHasAllPerm());
        // By model, the user gets their own templates plus the group's: t1, t2 and t4, but not t3.
        assertEquals(new HashSet<>(Arrays.asList(t1, t2, t4)), byModel.getTemplates());
        // t1's range on E01 is expected to cover E0102 as well.
        assertTrue(byModel.getTemplateEntityMap().get(t1).contains(e0102));
        // The records are budget type, so an apply-type lookup does not find t1.
        assertFalse(TemplatePermServiceHelper.getUserTemplatePerm(fx.modelId(), TemplateTypeEnum.APPLY, e0101).getTemplates().contains(t1));

        // Deleting by templateid removes every t1 record for the model, and with them the user's
        // access to t1.
        TemplatePermServiceHelper.deleteRefTemplatePermRecord("templateid", Collections.singletonList(t1));
        assertEquals(0, QueryServiceHelper.query("eb_templateuser_entity", "id",
                new QFilter("modelid", "=", fx.modelId()).and("templateid", "=", t1).toArray()).size());
        assertFalse(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, t1, e0101));
    }

    /** the model admin has every template without any permission record */
    @Test
    void adminHasTemplatePerm() {
        // Under the fixture's context user, with no records at all, template 1 is still granted.
        ModelFixture fx = ModelFixture.create();
        assertTrue(TemplatePermServiceHelper.checkHasTemplatePerm(fx.modelId(), TemplateTypeEnum.BUDGET, 1L, fx.memberId("Entity", "E0101")));
    }
}
