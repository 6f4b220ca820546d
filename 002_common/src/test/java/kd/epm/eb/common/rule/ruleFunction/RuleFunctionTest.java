/*
 * Works out which members rule functions touch, against one fixture model shared by the whole
 * class. genRefMember and genRefMemberFirst resolve a function's dimmember into referenced
 * members, using the model cache and each dimension's base view id. analyzeRealMember maps members
 * handed to it through the function. genFunctionRefQuote turns the member numbers a function names
 * into member-id quote records for a rule. Unknown members are dropped rather than causing an
 * error.
 */
package kd.epm.eb.common.rule.ruleFunction;

import static kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactoryTest.fun;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.testkit.ModelFixture;

class RuleFunctionTest {

    private static ModelFixture f;
    private static IModelCacheHelper cache;
    /**
     * Maps a dimension number to its base view id; dimensions without views map to null.
     */
    private static final Map<String, Long> views = new HashMap<>();

    /**
     * Runs once per class; create() also sets the request context the cache calls rely on.
     */
    @BeforeAll
    static void model() {
        f = ModelFixture.create();
        cache = f.cache();
        for (String dim : f.dimNumbers()) {
            views.put(dim, f.baseViewId(dim));
        }
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    private static RuleFunction of(String json) {
        return RuleFunctionFactory.fromJsonString(json);
    }

    @Test
    void worksOutTheMembersAFunctionTouches() {
        RuleFunction children = of(fun("Children", "c1", "dimensionlist", "Entity", "dimmember", "E01,Entity"));
        FunctionRefMember ref = children.genRefMemberFirst(Collections.emptyMap(), cache, views);
        assertEquals("Entity", ref.getDimNumber());
        // With dimmember "E01,Entity", the first reference holds E01 and its two children; the
        // Entity root is not in the set.
        assertEquals(set("E0101", "E0102", "E01"), ref.getMembers());
        // analyzeRealMember returns only the children of the given members, without E01 itself.
        assertEquals(set("E0101", "E0102"), children.analyzeRealMember(cache, views, "Entity", set("E01")));

        RuleFunction ancestor = of(fun("Ancestor", "a1", "dimensionlist", "BudgetPeriod", "dimmember", "FY2026.M02", "level", 2));
        // Level 2 climbs two steps from M02: first to Q1, then to HF1.
        assertEquals(set("FY2026.HF1"), ancestor.genRefMember(Collections.emptyMap(), cache, views).getMembers());
        // Here dimmember "x" plays no part: each given month maps to its own quarter, so M01 gives
        // Q1 and M05 gives Q2.
        assertEquals(set("FY2026.Q2", "FY2026.Q1"),
                of(fun("Ancestor", "a2", "dimensionlist", "BudgetPeriod", "dimmember", "x", "level", 1))
                        .analyzeRealMember(cache, views, "BudgetPeriod", set("FY2026.M01", "FY2026.M05")));

        String parent = fun("Parent", "p1", "dimensionlist", "Account", "dimmember", "A0102");
        assertEquals(set("A01"), of(parent).genRefMember(Collections.emptyMap(), cache, views).getMembers());
        RuleFunction nested = of(fun("Children", "c2", "dimensionlist", "Account", "dimmember", parent, "childIsFun", true));
        // The inner Parent resolves to A01 first, and Children of A01 then gives both of its
        // accounts.
        assertEquals(set("A0101", "A0102"), nested.genRefMember(Collections.emptyMap(), cache, views).getMembers());

        // Count hands the given members back unchanged.
        assertEquals(set("E01"), of(fun("Count", "n1", "dimensionlist", "Entity")).analyzeRealMember(cache, views, "Entity", set("E01")));
        RuleFunction unknown = of(fun("Children", "c3", "dimensionlist", "Entity", "dimmember", "E9999"));
        FunctionRefMember none = unknown.genRefMember(Collections.emptyMap(), cache, views);
        // An unknown member yields an empty filter set, not null.
        assertTrue(none.getFilterMembers() != null && none.getFilterMembers().isEmpty());
        RuleFunction tooHigh = of(fun("Ancestor", "a3", "dimensionlist", "Entity", "dimmember", "E01", "level", 5));
        // Five levels above E01 goes past the root, so nothing is referenced.
        assertTrue(tooHigh.genRefMember(Collections.emptyMap(), cache, views).getFilterMembers().isEmpty());
        // yearoffset 0 with specifiedperiod Q2 maps a month of FY2026 to the Q2 of that same year.
        assertEquals(set("FY2026.Q2"), of(fun("YearValue", "y1", "dimensionlist", "BudgetPeriod", "yearoffset", "0", "specifiedperiod", "Q2"))
                .analyzeRealMember(cache, views, "BudgetPeriod", set("FY2026.M02")));
    }

    @Test
    void recordsReferencedMembersOfARule() {
        long ruleId = 9001L;
        RuleFunction children = of(fun("Children", "c1", "dimensionlist", "Entity", "dimmember", "E01,E0101"));
        // The quote records the members named in dimmember (E01 and E0101), not the children the
        // function expands to.
        List<MemberQuoteDao> quotes = children.genFunctionRefQuote(f.modelId(), 5L, ruleId);
        assertEquals(1, quotes.size());
        MemberQuoteDao q = quotes.get(0);
        assertEquals(f.dimId("Entity"), q.getDimensionId().longValue());
        assertEquals(new HashSet<>(Arrays.asList(f.memberId("Entity", "E01"), f.memberId("Entity", "E0101"))), q.getMemberIds());

        List<MemberQuoteDao> anc = of(fun("Ancestor", "a1", "dimensionlist", "Account", "dimmember", "A0102", "level", 1))
                .genFunctionRefQuote(f.modelId(), 5L, ruleId);
        // Ancestor quotes the named A0102, not its ancestor.
        assertEquals(Collections.singleton(f.memberId("Account", "A0102")), anc.get(0).getMemberIds());

        String parent = fun("Parent", "p1", "dimensionlist", "Version", "dimmember", "V02");
        List<MemberQuoteDao> viaChild = of(fun("Sibling", "s1", "dimensionlist", "Version", "dimmember", parent, "childIsFun", true))
                .genFunctionRefQuote(f.modelId(), 5L, ruleId);
        // When dimmember holds a nested function, the quote comes from the inner function's member
        // V02.
        assertEquals(Collections.singleton(f.memberId("Version", "V02")), viaChild.get(0).getMemberIds());
        // V404 does not exist, so no quote record is made at all.
        assertTrue(of(fun("Parent", "p3", "dimensionlist", "Version", "dimmember", "V404"))
                .genFunctionRefQuote(f.modelId(), 5L, ruleId).isEmpty());
    }

    @Test
    void unknownMembersAreLeftOutOfTheQuotes() {
        // The unknown E404 is dropped and the known E01 is still quoted.
        assertEquals(Collections.singleton(f.memberId("Entity", "E01")),
                of(fun("Children", "c4", "dimensionlist", "Entity", "dimmember", "E01,E404"))
                        .genFunctionRefQuote(f.modelId(), 5L, 9001L).get(0).getMemberIds());
        // When every named member is unknown, the list is empty.
        assertTrue(of(fun("Ancestor", "a4", "dimensionlist", "Account", "dimmember", "A404", "level", 1))
                .genFunctionRefQuote(f.modelId(), 5L, 9001L).isEmpty());
    }
}
