/*
 * Tests RowContainsCheck, which rejects permission rows whose members contain one another when
 * they carry the same rights. The same four rows are checked under the DATA and MANAGER groups and
 * give one and two messages respectively. Rows on sibling accounts, and args with no record at
 * all, pass with no message.
 */
package kd.epm.eb.common.permission.policyUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.testkit.ModelFixture;

class RowContainsCheckTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    @Test
    void sameRightRowsMustNotContainEachOther() {
        ModelFixture f = ModelFixture.create();
        // Only E01 and E0101 are nested; A0101 sits under A01, which lets the pair on A01 and
        // A0101 with equal bits 2 count as containing.
        Object[][] rows = {{"E01", "A01", 1 | 8}, {"E0101", "A01", 1}, {"E0101", "A01", 2}, {"E0101", "A0101", 2}};
        PermSaveArgs data = PermRows.args(f, PermGroupEnum.DATA, rows);
        assertFalse(new RowContainsCheck().check(data, null, null));
        assertEquals(1, data.getCheckErrorMsg().size());
        assertEquals("成员/组合【E01 name,A01 name】与【E0101 name,A01 name】存在包含关系，不可配置相同权限。",
                data.getCheckErrorMsg().get(0));

        PermSaveArgs manager = PermRows.args(f, PermGroupEnum.MANAGER, rows);
        // MANAGER also reports the pair with bits 2 on A01 and A0101, which the DATA group lets
        // through.
        assertFalse(new RowContainsCheck().check(manager, null, null));
        assertEquals(2, manager.getCheckErrorMsg().size());
        assertTrue(manager.getCheckErrorMsg().get(1).contains("【E0101 name,A01 name】与【E0101 name,A0101 name】"));

        // Sibling accounts A0101 and A0102 do not contain each other, so equal bits are allowed.
        PermSaveArgs apart = PermRows.args(f, PermGroupEnum.DATA, new Object[]{"E0101", "A0101", 1},
                new Object[]{"E0101", "A0102", 1});
        assertTrue(new RowContainsCheck().check(apart, null, null));
        // Args that were never filled pass and leave the message list empty.
        PermSaveArgs empty = new PermSaveArgs();
        assertTrue(new RowContainsCheck().check(empty, null, null));
        assertTrue(empty.getCheckErrorMsg().isEmpty());
    }
}
