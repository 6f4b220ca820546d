/*
 * Checks MemberF7Parameter and MemberF7Utils.getMemberRangeFilter against the members of a
 * ModelFixture model. The parameter tests cover which entity, key field, view and root member a
 * parameter resolves, and which member numbers its list filter lets through. The range tests cover
 * which members each range filter admits. One fixture is built for the whole class, and each test
 * sets the request context first and removes ModelCacheContext afterwards, so cached model data
 * does not carry between tests. Lists are checked by running the parameter's own query through
 * QueryServiceHelper.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J20: member picker parameters: loaded model/dimension/view and the filters the F7 list queries with. */
class MemberF7ParameterTest {

    /**
     * Built once in model() and only read by the tests.
     */
    private static ModelFixture fx;

    @BeforeAll
    static void model() {
        fx = ModelFixture.create();
    }

    @BeforeEach
    void context() {
        ModelFixture.initContext();
    }

    @AfterEach
    void clear() {
        ModelCacheContext.remove();
    }

    /**
     * Builds a parameter in the order the tests rely on: ids and cache helper first, then check
     * validates model and dimension, then loadData resolves view, entity and root. A null
     * busModelId makes the dimension's own member tree the source, as the Account cases show.
     */
    private static MemberF7Parameter param(String dim, Long busModelId) {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(fx.modelId());
        p.setDimensionId(fx.dimId(dim));
        p.setBusModelId(busModelId);
        p.setModelCacheHelper(fx.cache());
        p.check();
        p.loadData();
        return p;
    }

    private static List<String> list(MemberF7Parameter p) {
        // Runs the parameter's entity, fields, filters and orderBy, adding longnumber to the
        // selected fields. It returns the numbers in query order, so tests compare order as well
        // as content.
        return QueryServiceHelper.query(p.entityNumber(), p.fields() + ",longnumber", p.listFilter().toArray(), p.orderBy())
                .stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /**
     * The extra filters go first and the main filter last. Each id is mapped back to a member
     * number and the numbers are collected into a set, so order is not compared.
     */
    private static Set<String> numbers(String entity, String dim, String idField, QFilter filter, QFilter... more) {
        Set<String> set = new HashSet<>();
        QFilter[] filters = Arrays.copyOf(more, more.length + 1);
        filters[more.length] = filter;
        for (DynamicObject o : QueryServiceHelper.query(entity, idField, filters)) {
            set.add(fx.memberNumber(dim, o.getLong(idField)));
        }
        return set;
    }

    /**
     * Takes alternating member numbers and RangeEnum arrays. For example, ("A01", {ALL_EXCLUDE},
     * "Account", {ONLY}) gives id(A01) -> [ALL_EXCLUDE index] and id(Account) -> [ONLY index]. An
     * empty array gives an empty set, and a repeated member keeps only its last entry.
     */
    private static Map<Long, Set<Integer>> ranges(String dim, Object... memberAndRanges) {
        Map<Long, Set<Integer>> map = new HashMap<>();
        for (int i = 0; i < memberAndRanges.length; i += 2) {
            Set<Integer> rs = new LinkedHashSet<>();
            for (RangeEnum r : (RangeEnum[]) memberAndRanges[i + 1]) {
                rs.add(r.getIndex());
            }
            map.put(fx.memberId(dim, (String) memberAndRanges[i]), rs);
        }
        return map;
    }

    @Test
    void listOfBusinessModelViewAndOfDimension() {
        // With a business model, Entity is read through the view, from eb_viewmember keyed by
        // memberid. Only Entity, E01 and E0101 are listed; E0102 exists in the model but is absent
        // here.
        MemberF7Parameter ent = param("Entity", fx.busModelId());
        assertEquals(fx.entityViewId(), ent.getViewId().longValue());
        assertEquals("eb_viewmember", ent.entityNumber());
        assertEquals("memberid", ent.pkField());
        assertEquals(Arrays.asList("Entity", "E01", "E0101"), list(ent));

        // Without a business model, Account uses its base view and epm_accountmembertree, and the
        // root is the Account member itself.
        MemberF7Parameter acc = param("Account", null);
        assertEquals(fx.baseViewId("Account"), acc.getViewId());
        assertEquals("epm_accountmembertree", acc.entityNumber());
        assertEquals("Account", acc.getDimensionNumber());
        assertEquals(fx.memberId("Account", "Account"), acc.getRootMemberId().longValue());
        assertEquals(Arrays.asList("Account", "A01", "A0101", "A0102"), list(acc));
        MemberF7Parameter noRoot = param("Account", null);
        // setCanSelectRoot(false) drops only the root from the same list.
        noRoot.setCanSelectRoot(false);
        assertEquals(Arrays.asList("A01", "A0101", "A0102"), list(noRoot));
        // Leaf-only together with an ALL range on A01 leaves A0101 and A0102. A01 itself is not a
        // leaf, so it is removed.
        acc.setOnlySelLeaf(true);
        acc.setSelectRange(Collections.singletonMap(fx.memberId("Account", "A01"), RangeEnum.ALL.getIndex()));
        assertEquals(Arrays.asList("A0101", "A0102"), list(acc));
    }

    @Test
    void listFilterFollowsTheCurrentRange() {
        MemberF7Parameter acc = param("Account", null);
        // selectRange is changed after loadData and the list still follows it, so listFilter reads
        // the range when called. ONLY keeps just the member, and DIRECTSUB on A01 keeps A01 and
        // its direct children.
        acc.setSelectRange(Collections.singletonMap(fx.memberId("Account", "A0101"), RangeEnum.ONLY.getIndex()));
        assertEquals(Collections.singletonList("A0101"), list(acc));
        acc.setSelectRange(Collections.singletonMap(fx.memberId("Account", "A01"), RangeEnum.DIRECTSUB.getIndex()));
        assertEquals(Arrays.asList("A01", "A0101", "A0102"), list(acc));
    }

    @Test
    void missingModelOrDimensionIsRejected() {
        // check tests the model before the dimension. With neither set, the model message comes
        // first; once the model is set, the error moves to the dimension.
        MemberF7Parameter p = new MemberF7Parameter();
        assertEquals("体系不能为空", assertThrows(KDBizException.class, p::check).getMessage());
        p.setModelId(fx.modelId());
        assertEquals("维度不能为空", assertThrows(KDBizException.class, p::check).getMessage());
    }

    @Test
    void memberRangeFilters() {
        long m = fx.modelId();
        String accTree = "epm_accountmembertree";
        QFilter byModel = new QFilter("model", "=", m);
        // ALL_EXCLUDE on A01 gives its descendants without A01, and ONLY on Account adds the root.
        // The ranges of both members are combined into Account, A0101 and A0102.
        QFilter f = MemberF7Utils.getMemberRangeFilter(accTree, m, fx.dimId("Account"), fx.baseViewId("Account"),
                ranges("Account", "A01", new RangeEnum[]{RangeEnum.ALL_EXCLUDE}, "Account", new RangeEnum[]{RangeEnum.ONLY}));
        assertEquals(new HashSet<>(Arrays.asList("Account", "A0101", "A0102")), numbers(accTree, "Account", "id", f, byModel));
        // Without a view the filter still works. A0102, given an empty range array, still appears,
        // so a member with no ranges is kept as itself.
        assertEquals(new HashSet<>(Arrays.asList("A0101", "A0102")), numbers(accTree, "Account", "id",
                MemberF7Utils.getMemberRangeFilter(accTree, m, fx.dimId("Account"), null,
                        ranges("Account", "A0101", new RangeEnum[]{RangeEnum.ONLY}, "A0102", new RangeEnum[0])), byModel));
        // An empty range map yields null, not a filter.
        assertNull(MemberF7Utils.getMemberRangeFilter(accTree, m, fx.dimId("Account"), null, Collections.emptyMap()));

        String entTree = "epm_entitymembertree";
        // DIRECTSUB_EXCLUDE supplies E01's children E0101 and E0102, and PEERS brings in E01
        // itself.
        f = MemberF7Utils.getMemberRangeFilter(entTree, m, fx.dimId("Entity"), fx.baseViewId("Entity"),
                ranges("Entity", "E01", new RangeEnum[]{RangeEnum.DIRECTSUB_EXCLUDE, RangeEnum.PEERS}));
        assertEquals(new HashSet<>(Arrays.asList("E01", "E0101", "E0102")), numbers(entTree, "Entity", "id", f, byModel));

        // With the entity view id, the filter is applied to eb_viewmember rows of that view. PEERS
        // of E0101 there gives only E0101, since E0102 is not in the view.
        f = MemberF7Utils.getMemberRangeFilter(entTree, m, fx.dimId("Entity"), fx.entityViewId(),
                ranges("Entity", "E0101", new RangeEnum[]{RangeEnum.PEERS}));
        assertEquals(Collections.singleton("E0101"), numbers("eb_viewmember", "Entity", "memberid", f, byModel,
                new QFilter("view", "=", fx.entityViewId())));
    }
}
