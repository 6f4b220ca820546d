/*
 * Tests the cached set of cancelled rule-execution task log ids in RuleCaseExecExceptionHelper.
 * Ids added in separate calls accumulate. judgeTaskCancel throws a cancel exception naming a
 * cached id and stays silent for other ids or null. Removing one id leaves the rest. Fresh global
 * ids keep these entries apart from any others in the shared cache.
 */
package kd.epm.eb.common.report.ruleexec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;

class RuleCaseExecExceptionHelperTest {

    private final RuleCaseExecExceptionHelper helper = RuleCaseExecExceptionHelper.getInstance();

    @Test
    void cancelledTaskLogsStopTheirTasks() {
        long a = DB.genGlobalLongId(), b = DB.genGlobalLongId(), c = DB.genGlobalLongId(), other = DB.genGlobalLongId();
        helper.cacheCancelTaskLogIds(new HashSet<>(Arrays.asList(a, b)));
        helper.cacheCancelTaskLogIds(Collections.singleton(c));

        assertTrue(helper.getCancelTaskLogIdsFromCache().containsAll(Arrays.asList(a, b, c)));
        RuleCaseExecCancelException e = assertThrows(RuleCaseExecCancelException.class, () -> helper.judgeTaskCancel(b));
        assertTrue(e.getMessage().contains(String.valueOf(b)));
        assertDoesNotThrow(() -> helper.judgeTaskCancel(other));
        assertDoesNotThrow(() -> helper.judgeTaskCancel(null));
        assertFalse(helper.taskLogIsCancel(0L));

        helper.removeCancelTaskLogIdCache(a);
        assertFalse(helper.taskLogIsCancel(a));
        assertTrue(helper.taskLogIsCancel(b));
        assertTrue(helper.taskLogIsCancel(c));
        assertFalse(helper.getCancelTaskLogIdsFromCache().contains(a));
        int size = helper.getCancelTaskLogIdsFromCache().size();
        // Adding an empty set leaves the cached count unchanged.
        helper.cacheCancelTaskLogIds(Collections.emptySet());
        assertEquals(size, helper.getCancelTaskLogIdsFromCache().size());
    }
}
