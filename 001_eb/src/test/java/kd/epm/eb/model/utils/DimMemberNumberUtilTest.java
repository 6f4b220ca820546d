/*
 * Checks how DimMemberNumberUtil proposes new member numbers from a code rule, skipping numbers
 * the model already uses, and how doCheck rejects reserved or malformed numbers.
 */
package kd.epm.eb.model.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

class DimMemberNumberUtilTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** K1: the rule's next numbers A0101, A0102 are taken in the model, so A0103 comes back; readNumber only peeks */
    @Test
    void codeNumberSkipsUsedNumbers() {
        ModelFixture fx = ModelFixture.create();
        String entity = fx.cache().getDimension("Account").getMemberModel();
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(fx.memberId("Account", "A01"), entity);
        // The rule exists only for the try block and is removed in finally, so the last call and
        // other tests see no rule and get null.
        CodeRuleServiceHelper.setCodeRule(entity, "A0", 3, 101);
        try {
            assertEquals("A0101", DimMemberNumberUtil.getCodeNumber(fx.cache(), "Account", parent, true));
            assertEquals("A0103", DimMemberNumberUtil.getCodeNumber(fx.cache(), "Account", parent, false));
            // With false each call moves on: this one gives A0104 rather than A0103 again.
            assertEquals("A0104", DimMemberNumberUtil.getCodeNumber(fx.cache(), "Account", parent, false));
            assertNull(DimMemberNumberUtil.getCodeNumber(fx.cache(), "NoSuchDim", parent, false));
        } finally {
            CodeRuleServiceHelper.removeCodeRule(entity);
        }
        assertNull(DimMemberNumberUtil.getCodeNumber(fx.cache(), "Account", parent, false));
    }

    @Test
    void doCheckRejectsReservedAndMalformed() {
        assertNull(DimMemberNumberUtil.doCheck("A01.x_1-2"));
        // doCheck returns null for an accepted number and a non-null result otherwise; reserved
        // words fail in any letter case, as do a leading underscore, a double dot and a full-width
        // first character.
        for (String bad : new String[]{"ALL", "none", "Null", "other", "_a", "a..b", "ａ1"}) {
            assertNotNull(DimMemberNumberUtil.doCheck(bad), bad);
        }
    }
}
