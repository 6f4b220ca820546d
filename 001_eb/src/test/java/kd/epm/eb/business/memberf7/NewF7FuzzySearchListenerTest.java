/*
 * Drives NewF7FuzzySearchListener with a fuzzy-search event whose search filter comes from a
 * BasedataEdit. It checks the rows the listener puts into the event's query data for member
 * searches on a plain dimension and on a dimension with a business model. It also checks whether
 * the dimension root can be returned.
 */
package kd.epm.eb.business.memberf7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.testkit.ModelFixture;

class NewF7FuzzySearchListenerTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * Builds a member F7 parameter for one dimension; check and loadData run before the listener
     * uses it. A null business model id is allowed.
     */
    private static MemberF7Parameter param(ModelFixture fx, String dim, Long busModelId) {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(fx.modelId());
        p.setDimensionId(fx.dimId(dim));
        p.setBusModelId(busModelId);
        p.setModelCacheHelper(fx.cache());
        p.check();
        p.loadData();
        return p;
    }

    /**
     * Seeds the event with a stale entry. The asserted sizes show that handleData replaces the
     * query data instead of appending to it.
     */
    private static List<Object> search(MemberF7Parameter p, QFilter searchFilter) {
        BasedataEdit edit = new BasedataEdit();
        edit.setSearchFilter(searchFilter);
        BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(edit, "x");
        evt.getQueryData().add("stale");
        NewF7FuzzySearchListener.getInstance(p).handleData(evt);
        return evt.getQueryData();
    }

    /**
     * Expected leading part of a row, the member id as a string followed by its number, compared
     * with the first two items of each result row.
     */
    private static List<Object> row(Object id, String number) {
        List<Object> r = new ArrayList<>();
        r.add(String.valueOf(id));
        r.add(number);
        return r;
    }

    /** F1: rows [id, number, name] of the search filter's members in order; the root only when it may be chosen */
    @Test
    void fuzzySearchRows() {
        ModelFixture fx = ModelFixture.create();
        MemberF7Parameter acc = param(fx, "Account", null);
        // "A010%" matches A0101 and A0102, returned in that order.
        List<Object> rows = search(acc, new QFilter("number", "like", "A010%"));
        assertEquals(2, rows.size());
        assertEquals(row(fx.memberId("Account", "A0101"), "A0101"), ((List<?>) rows.get(0)).subList(0, 2));
        assertEquals(row(fx.memberId("Account", "A0102"), "A0102"), ((List<?>) rows.get(1)).subList(0, 2));
        // Searching for the root "Account" returns one row while roots may be chosen, and none
        // after setCanSelectRoot(false).
        assertEquals(1, search(acc, new QFilter("number", "=", "Account")).size());
        acc.setCanSelectRoot(false);
        assertEquals(0, search(acc, new QFilter("number", "=", "Account")).size());

        // With the business model id set, the Entity search for "E01%" returns two rows, and E01
        // comes first.
        MemberF7Parameter ent = param(fx, "Entity", fx.busModelId());
        List<Object> viewRows = search(ent, new QFilter("number", "like", "E01%"));
        assertEquals(2, viewRows.size());
        assertEquals(row(fx.memberId("Entity", "E01"), "E01"), ((List<?>) viewRows.get(0)).subList(0, 2));
    }
}
