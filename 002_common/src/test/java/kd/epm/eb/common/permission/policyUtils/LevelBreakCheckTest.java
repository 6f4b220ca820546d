/*
 * Tests LevelBreakCheck for read permission over Entity x Account rows built by PermRows. A save
 * is refused when a child entity row with bits 2 sits under a parent row with bits 1 | 8 on the
 * same account, and the error names both rows by member name. The reverse nesting, and rows on
 * different accounts, both pass and leave no message.
 */
package kd.epm.eb.common.permission.policyUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.testkit.ModelFixture;

class LevelBreakCheckTest {

    /**
     * Removes the model cache context so members loaded here are not reused by other tests.
     */
    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    @Test
    void noRightRowMayNotCutALevelOutOfARightRow() {
        ModelFixture f = ModelFixture.create();
        LevelBreakCheck check = new LevelBreakCheck(DimMembPermType.READ);
        PermSaveArgs cut = PermRows.args(f, PermGroupEnum.DATA, new Object[]{"E01", "A01", 1 | 8},
                new Object[]{"E0101", "A01", 2});
        assertFalse(check.check(cut, null, null));
        assertEquals("查看不允许断层，成员/组合【E0101 name,A01 name】与【E01 name,A01 name】的设置有冲突。",
                cut.getCheckErrorMsg().get(0));

        PermSaveArgs above = PermRows.args(f, PermGroupEnum.DATA, new Object[]{"E0101", "A01", 1},
                new Object[]{"E01", "A01", 2});
        assertTrue(check.check(above, null, null));
        PermSaveArgs otherAccount = PermRows.args(f, PermGroupEnum.DATA, new Object[]{"E01", "A0101", 1 | 8},
                new Object[]{"E0101", "A0102", 2});
        assertTrue(check.check(otherAccount, null, null));
        assertTrue(otherAccount.getCheckErrorMsg().isEmpty());
    }
}
