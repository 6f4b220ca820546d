/*
 * Tests CentraliTransUtils, which turns a saved eb_centralizedscheme into a ContralDao with
 * doj2dao and then, with the model cache, into a ContralBO with dao2bo. Each test saves a scheme
 * on the Account dimension with A01 as control account, plus orgrange rows built from pairs of
 * entity range and dimension range text. The assertions show that the control units are keyed by
 * detail entity with accounts expanded to leaves. They also show that overlapping or missing
 * ranges raise KDBizException.
 */
package kd.epm.eb.common.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.testkit.ModelFixture;

class CentraliTransUtilsTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** A saved control scheme on the Account dimension; ranges are {entityrange, dimensionrange} pairs. */
    private static DynamicObject scheme(ModelFixture f, String... ranges) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("eb_centralizedscheme");
        s.set("number", "CS01");
        s.set("model", f.modelId());
        s.set("dimension", f.dimId("Account"));
        s.set("bussmodel", f.busModelId());
        s.set("account", "A01");
        s.set("status", true);
        // ranges is read in pairs, so an odd count would index past the end.
        for (int i = 0; i < ranges.length; i += 2) {
            DynamicObject row = s.getDynamicObjectCollection("orgrange").addNew();
            // Every row targets E01; only the entityrange and dimensionrange text differ between
            // rows.
            row.set("entity", f.memberId("Entity", "E01"));
            row.set("entityrange", ranges[i]);
            row.set("dimensionrange", ranges[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        // Reloaded from storage, so doj2dao works on the persisted document with its generated id.
        return BusinessDataServiceHelper.loadSingle(s.getPkValue(), "eb_centralizedscheme");
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    @Test
    void schemeBecomesControlUnitsSplitByEntity() {
        ModelFixture f = ModelFixture.create();
        // The third pair has an empty entity range; it becomes the empty-entity control rather
        // than a unit keyed by an entity.
        ContralDao dao = CentraliTransUtils.doj2dao(scheme(f, "E01", "A0101", "E0102", "A0102", "", "A01"));
        assertEquals(f.modelId(), dao.getModelId());
        // One cell per orgrange row, including the row with the empty entity range.
        assertEquals(3, dao.getCells().size());
        assertEquals(f.memberId("Entity", "E01"), dao.getCells().get(0).getTargetEntity());

        ContralBO bo = CentraliTransUtils.dao2bo(f.cache(), dao);
        assertEquals(set("A01"), bo.getControlAccounts());
        assertEquals("Account", bo.getControlDimension().getNumber());
        List<Pair<Set<String>, List<Set<String>>>> controls = bo.getControlMembers();
        assertEquals(2, controls.size());
        // Trace: E01 with A0101 spreads to E0101 and E0102, and E0102 with A0102 adds a second
        // set, so E0101 holds [A0101] and E0102 holds [A0101], [A0102].
        assertEquals(set("E0101"), controls.get(0).getKey());
        assertEquals(Collections.singletonList(set("A0101")), controls.get(0).getValue());
        assertEquals(set("E0102"), controls.get(1).getKey());
        assertEquals(Arrays.asList(set("A0101"), set("A0102")), controls.get(1).getValue());
        // The empty-entity row's A01 expands to its leaves A0101 and A0102.
        assertEquals(Collections.singletonList(set("A0101", "A0102")), bo.getEmptyControl());
        // The numbers are comma-separated; E01 expands to its leaves, and E0102 is already a leaf.
        assertEquals(set("E0101", "E0102"), CentraliTransUtils.getAllDetailMember(f.cache(), "Entity", "E01,E0102"));
    }

    @Test
    void unitsAfterTheOneThatTakesTheWholeRangeAreKept() {
        ModelFixture f = ModelFixture.create();
        // The third pair gives E0101 a second account set after the E01 row has already covered
        // it, and both sets are kept.
        ContralDao dao = CentraliTransUtils.doj2dao(scheme(f, "E01", "A0101", "E0102", "A0102", "E0101", "A0102"));
        List<Pair<Set<String>, List<Set<String>>>> controls = CentraliTransUtils.dao2bo(f.cache(), dao).getControlMembers();
        assertEquals(2, controls.size());
        assertEquals(set("E0101"), controls.get(0).getKey());
        assertEquals(Arrays.asList(set("A0101"), set("A0102")), controls.get(0).getValue());
        assertEquals(set("E0102"), controls.get(1).getKey());
    }

    @Test
    void overlappingOrMissingRangesAreRejected() {
        ModelFixture f = ModelFixture.create();
        // E01 with A0101 and E0102 with A01 overlap at E0102 and A0101, since A0101 is a leaf of
        // A01, so dao2bo rejects the scheme with a message that names both dimensions and the
        // shared members.
        ContralDao overlap = CentraliTransUtils.doj2dao(scheme(f, "E01", "A0101", "E0102", "A01"));
        KDBizException e = assertThrows(KDBizException.class, () -> CentraliTransUtils.dao2bo(f.cache(), overlap));
        assertEquals("当前归口方案与自身归口范围相同，控制维度为：Account、Entity，相同范围成员为[A0101]、[E0102]，请仔细检查，重新设置。",
                e.getMessage());
        // No ranges means no orgrange rows, which dao2bo refuses with its own message.
        ContralDao noRows = CentraliTransUtils.doj2dao(scheme(f));
        assertEquals("请输入管控范围单据体数据。",
                assertThrows(KDBizException.class, () -> CentraliTransUtils.dao2bo(f.cache(), noRows)).getMessage());
        // A null document gives null rather than an exception.
        assertNull(CentraliTransUtils.doj2dao(null));
    }
}
