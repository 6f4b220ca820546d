/*
 * Tests VariableCacheService, a singleton that keeps one VariableCacheContext per model loaded
 * from eb_periodvariable. The test saves variables for two fixture models and reads each model's
 * map. It then adds a variable and checks that the cached context comes back unchanged until
 * clearCache forces a reload.
 */
package kd.epm.eb.common.dao.variable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J4: per-model cache of the report variables in eb_periodvariable. */
class VariableCacheServiceTest {

    @AfterEach
    void clear() {
        // Only the model cache is removed here; the variable cache is cleared inside the test
        // through clearCache.
        ModelCacheContext.remove();
    }

    private static void variable(ModelFixture fx, String number, String dim) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        v.set("model", fx.modelId());
        v.set("number", number);
        v.set("name", number + " name");
        v.set("dimension", fx.dimId(dim));
        // Every saved variable uses group type 1.
        v.set("grouptype", "1");
        SaveServiceHelper.save(new DynamicObject[]{v});
    }

    @Test
    void variablesOfTheModelAreCachedUntilCleared() {
        ModelFixture fx = ModelFixture.create();
        ModelFixture other = ModelFixture.create();
        variable(fx, "@Ent", "Entity");
        variable(fx, "@Year", "BudgetPeriod");
        variable(other, "@Acc", "Account");
        VariableCacheService service = VariableCacheService.getInstance();

        VariableCacheContext ctx = service.listVariableFromLocalCache(fx.modelId());
        Map<String, VariableDto> vars = ctx.getVariableDtoMap();
        // The list comparison also fixes the order: @Ent before @Year.
        assertEquals(Arrays.asList("@Ent", "@Year"), new ArrayList<>(vars.keySet()));
        assertEquals("Entity", vars.get("@Ent").getDimNumber());
        assertEquals("BudgetPeriod", vars.get("@Year").getDimNumber());
        assertEquals("@Year name", vars.get("@Year").getName());
        // The other model's variable stays in its own context and is not mixed into fx's.
        assertEquals(Arrays.asList("@Acc"),
                new ArrayList<>(service.listVariableFromLocalCache(other.modelId()).getVariableDtoMap().keySet()));

        variable(fx, "@Ver", "Version");
        // A variable saved after loading does not show, because the same context instance is
        // returned.
        assertSame(ctx, service.listVariableFromLocalCache(fx.modelId()));
        service.clearCache(fx.modelId());
        VariableCacheContext fresh = service.listVariableFromLocalCache(fx.modelId());
        assertEquals("Version", fresh.getVariableDtoMap().get("@Ver").getDimNumber());
        assertEquals(3, fresh.getVariableDtoMap().size());

        // Model id 0 is treated like a missing id, and initCache throws a NullPointerException
        // carrying that message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> service.initCache(0L));
        assertEquals("getFromCache error.(bizModelId is null)", e.getMessage());
    }
}
