/*
 * Checks CommonUtils model look-ups against ModelFixture data. The look-ups cover a model found by
 * number with its dimensions and members, and the business-model type checks. The errors for an
 * unknown or a duplicated model number are also tested. The type string passed to
 * ModelFixture.create decides which of isBgmdModel, isBgModel and hasBusinessModel hold. The model
 * cache context is removed after each test.
 */
package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J34: model look-ups by number and type, dimensions, datasets and member rows of a model. */
class CommonUtilsTest {

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
    }

    @Test
    void mapIncludesEqualValues() {
        // new String forces a separate instance, so include has to compare values with equals
        // rather than by reference.
        assertTrue(CollectionUtils.include(Collections.singletonMap("dim", new String("E01")), Collections.singletonMap("dim", "E01")));
    }

    @Test
    void modelByNumberWithItsDimensions() {
        ModelFixture fx = ModelFixture.create();
        BizModel model = CommonUtils.getModel(fx.modelNumber());
        assertEquals(fx.modelId(), model.getId().longValue());
        assertEquals(fx.dimNumbers().size(), model.getDimensions().size());
        assertEquals(fx.dimId("Account"), model.getDimension("Account").getId().longValue());
        // The default fixture's model carries report type 4.
        assertEquals("4", CommonUtils.getModel_d(fx.modelNumber()).getString("reporttype"));
        assertEquals(fx.dimNumbers(), CommonUtils.getAllDimNumber(fx.modelId()));
        assertEquals(Collections.singletonMap(fx.datasetId(), fx.busModelId()), CommonUtils.getAllBusmodelandDataset(fx.modelId()));

        // Dimension.loadFormCache builds a Dimension from the cached Account dimension. Looking up
        // A01 there gives its id, a long number joined with "!" and a non-leaf flag, while the
        // absent A09 gives null.
        Member a01 = CommonUtils.getMemberByNumber(kd.epm.eb.common.model.Dimension.loadFormCache(fx.cache().getDimension("Account")), fx.modelId(), "A01");
        assertEquals(fx.memberId("Account", "A01"), a01.getId().longValue());
        assertEquals("Account!A01", a01.getLongNumber());
        assertFalse(a01.isLeaf());
        assertNull(CommonUtils.getMemberByNumber(kd.epm.eb.common.model.Dimension.loadFormCache(fx.cache().getDimension("Account")), fx.modelId(), "A09"));

        // Fixtures created with "7" and "6" count as the two business-model kinds; the default
        // fixture counts as neither.
        assertFalse(CommonUtils.hasBusinessModel(fx.modelId()));
        ModelFixture bgmd = ModelFixture.create("7");
        ModelFixture bg = ModelFixture.create("6");
        assertTrue(CommonUtils.isBgmdModel(bgmd.modelId()) && CommonUtils.hasBusinessModel(bgmd.modelId()));
        assertTrue(CommonUtils.isBgModel(bg.modelId()) && CommonUtils.hasBusinessModel(bg.modelId()));
        assertFalse(CommonUtils.isBgModel(bgmd.modelId()) || CommonUtils.isBgmdModel(fx.modelId()));
    }

    @Test
    void unknownOrDuplicateModelNumberIsRejected() {
        ModelFixture fx = ModelFixture.create();
        // An unknown number throws from both getModel and getModel_d, and the first message starts
        // with the expected prefix.
        KDBizException none = assertThrows(KDBizException.class, () -> CommonUtils.getModel(fx.modelNumber() + "X"));
        assertTrue(none.getMessage().startsWith("不存在相应的体系"));
        assertThrows(KDBizException.class, () -> CommonUtils.getModel_d(fx.modelNumber() + "X"));

        // A second model with a different number but a shownumber equal to the fixture's number
        // makes a look-up by that number find two models, so both getters throw.
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("epm_model");
        copy.set("number", fx.modelNumber() + "C");
        copy.set("shownumber", fx.modelNumber());
        copy.set("reporttype", "4");
        SaveServiceHelper.save(new DynamicObject[]{copy});
        KDBizException two = assertThrows(KDBizException.class, () -> CommonUtils.getModel_d(fx.modelNumber()));
        assertTrue(two.getMessage().startsWith("存在两个相同编码的体系"));
        assertThrows(KDBizException.class, () -> CommonUtils.getModel(fx.modelNumber()));
    }
}
