/*
 * Checks the model metadata cache that ModelCacheContext.getOrCreate returns for a model
 * ModelFixture builds once for the whole class. Each test fetches the helper by model id and
 * compares its dimensions, member trees, views and dataset links with the ids and numbers the
 * fixture recorded. The context is set up before every test, and ModelCacheContext.remove runs
 * after each one, so no test reuses a helper cached by an earlier test on the same thread. Tests
 * that change stored rows build their own fixture, which leaves the shared model unchanged.
 */
package kd.epm.eb.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J1 + J2: the model metadata cache built from the model that the fixture puts into the platform. */
class ModelCacheContextTest {

    /**
     * Shared by every test and created once, so tests must only read it; a change to its rows
     * would leak into later tests, whose order JUnit does not fix.
     */
    private static ModelFixture fx;

    @BeforeAll
    static void createModel() {
        // Building the model writes to the platform, so it is done once and every test reads the
        // same ids.
        fx = ModelFixture.create();
    }

    @BeforeEach
    void context() {
        // Runs before each test rather than once, so every test starts from the context the
        // fixture prepares, whatever ran before it.
        ModelFixture.initContext();
    }

    @AfterEach
    void clearThreadCache() {
        // Drops the helper cached for this thread; without this, getOrCreate in a later test could
        // hand back a helper built before that test's own writes.
        ModelCacheContext.remove();
    }

    /**
     * Keeps the collection's iteration order, so a list comparison also checks the order of
     * children and tree members.
     */
    private static List<String> numbers(Collection<Member> members) {
        List<String> list = new ArrayList<>();
        members.forEach(m -> list.add(m.getNumber()));
        return list;
    }

    @Test
    void dimensionsAreThoseOfTheModelInOrder() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(fx.modelId());
        // getDimensionNums returns an array; wrapping it as a list lets equals compare both
        // content and order with the fixture's list.
        assertEquals(fx.dimNumbers(), Arrays.asList(cache.getDimensionNums()));
        Dimension account = cache.getDimension("Account");
        assertEquals(fx.dimId("Account"), account.getId());
        // Lookup by number and lookup by id must give the same instance, so the helper holds one
        // Dimension object per dimension.
        assertSame(account, cache.getDimension(fx.dimId("Account")));
        assertEquals("ACC", account.getShortNumber());
        assertEquals("epm_accountmembertree", account.getMemberModel());
        assertEquals(fx.baseViewId("Account"), account.getBaseViewId());
        // Metric has no base view in the fixture, and the helper reports that as null rather than
        // zero.
        assertNull(cache.getDimension("Metric").getBaseViewId());
        assertNull(cache.getDimension("NoSuchDim"));
    }

    @Test
    void memberTreeGivesParentsChildrenAndLeaves() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(fx.modelId());
        Member a01 = cache.getMember("Account", "A01");
        assertEquals(fx.memberId("Account", "A01"), a01.getId());
        assertSame(a01, cache.getMember("Account", fx.memberId("Account", "A01")));
        assertEquals(Arrays.asList("A0101", "A0102"), numbers(a01.getChildren()));
        // The parent of the top-level member A01 is the dimension's root member, whose number
        // equals the dimension number.
        assertEquals("Account", cache.getParent(a01).getNumber());
        assertFalse(a01.isLeaf());
        assertTrue(cache.getMember("Account", "A0102").isLeaf());
        // getLeaf on the root returns only childless members, so A01 is left out because it has
        // two children.
        assertEquals(Arrays.asList("A0101", "A0102"), numbers(cache.getLeaf(cache.getMember("Account", "Account"))));
        assertEquals(numbers(cache.getMembers("Account")), new ArrayList<>(fx.members("Account").keySet()));

        Member m01 = cache.getMember("BudgetPeriod", "FY2026.M01");
        // Level counts from the root at 1: BudgetPeriod 1, FY2026 2, FY2026.HF1 3, FY2026.Q1 4,
        // FY2026.M01 5, which is the same chain the next assertion walks.
        assertEquals(5, m01.getLevel());
        // With true, getParents lists ancestors nearest first and includes the root member.
        assertEquals(Arrays.asList("FY2026.Q1", "FY2026.HF1", "FY2026", "BudgetPeriod"),
                numbers(cache.getParents(m01, true)));
        assertEquals("1", cache.getMember("Metric", "Money").getDatatype());
        assertEquals("4", cache.getMember("Metric", "Text").getDatatype());
        assertNull(cache.getMember("Account", "NoSuchMember"));
    }

    @Test
    void viewsAndDatasetMatchTheBusinessModel() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(fx.modelId());
        Dataset dataset = cache.getDataSet(fx.datasetId());
        assertEquals(fx.datasetNumber(), dataset.getNumber());
        assertEquals(fx.busModelId(), dataset.getBusModelId());
        assertEquals(fx.busModelId(), cache.getBusModelByDataSet(fx.datasetId()));
        assertEquals(fx.dimNumbers(), Arrays.asList(cache.getDimensionNums(fx.datasetId())));
        assertEquals(fx.busModelViews(), cache.getViewsByDataSetIncludeBase(fx.datasetId()));
        // The IncludeBase variant must equal the fixture's full view map, while the plain variant
        // yields only the Entity custom view.
        assertEquals(Collections.singletonMap("Entity", fx.entityViewId()), cache.getViewsByDataSet(fx.datasetId()));

        // the custom Entity view is a sub-tree; the dimension keeps all members
        assertEquals(Arrays.asList("Entity", "E01", "E0101"), numbers(cache.getMembers(fx.entityViewId(), "Entity")));
        // Inside the custom view E01 keeps one child, while the dimension tree gives it two, so
        // view lookups must not fall back to the dimension tree.
        assertTrue(cache.getMember("Entity", fx.entityViewId(), "E01").getChildren().size() == 1);
        assertEquals(2, cache.getMember("Entity", "E01").getChildren().size());
        assertNull(cache.getMember("Entity", fx.entityViewId(), "E0102"));
        // a base view holds the whole tree
        assertEquals(numbers(cache.getMembers("Account")),
                numbers(cache.getMembers(fx.baseViewId("Account"), "Account")));
    }

    @Test
    void viewMemberWhoseParentIsStoredAsMemberIdStaysUnderIt() {
        // Uses its own fixture because it rewrites a stored view-member row, which would otherwise
        // change what other tests read.
        ModelFixture own = ModelFixture.create();
        QFilter byRow = new QFilter("view", "=", own.entityViewId()).and("memberid", "=", own.memberId("Entity", "E0101"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("eb_viewmember", "id, parent", byRow.toArray());
        // The parent is stored as the member id of E01, and the cached view must still place E0101
        // under E01.
        row.set("parent", own.memberId("Entity", "E01"));
        SaveServiceHelper.save(new DynamicObject[]{row});
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(own.modelId());
        assertEquals(Arrays.asList("E0101"), numbers(cache.getMember("Entity", own.entityViewId(), "E01").getChildren()));
    }

    @Test
    void cachedModelIsReusedAndRebuiltOnRequest() {
        // The identity of getModelobj shows whether the helper was reused or rebuilt.
        Object first = ModelCacheContext.getOrCreate(fx.modelId()).getModelobj();
        assertSame(first, ModelCacheContext.getOrCreate(fx.modelId()).getModelobj());
        // Passing true forces a rebuild even though a helper for this model is already cached.
        IModelCacheHelper rebuilt = ModelCacheContext.getOrCreate(fx.modelId(), true);
        assertNotSame(first, rebuilt.getModelobj());
        assertEquals(fx.dimNumbers(), Arrays.asList(rebuilt.getDimensionNums()));
        // another fixture model is separate
        ModelFixture other = ModelFixture.create();
        // Each fixture creates fresh ids, so a lookup that returned fx's member would fail the
        // assertion that follows.
        assertFalse(other.memberId("Account", "A01") == fx.memberId("Account", "A01"));
        assertEquals(other.memberId("Account", "A01"),
                ModelCacheContext.getOrCreate(other.modelId()).getMember("Account", "A01").getId());
    }

    @Test
    void nullOrZeroModelIdIsRejected() {
        // null and zero are both refused with KDBizException, with or without the rebuild flag.
        assertThrows(KDBizException.class, () -> ModelCacheContext.getOrCreate(null));
        assertThrows(KDBizException.class, () -> ModelCacheContext.getOrCreate(0L));
        assertThrows(KDBizException.class, () -> ModelCacheContext.getOrCreate(0L, true));
    }
}
