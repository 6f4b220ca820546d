/*
 * Tests that RuleManageJsonUtil writes formula conditions, dynamic member info collections and
 * formula member pojos to JSON strings, then reads them back and checks selected fields. It also
 * tests how the readers and writers react to empty, null and malformed input. Each test builds its
 * fixtures in memory and feeds the string from a write method straight into the matching reader,
 * so no state is shared between tests.
 */
package kd.epm.eb.olap.impl.execute.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.model.DynamicInfoCollection;

class RuleManageJsonUtilTest {

    /**
     * Sets only dimension, member number and range; every other field of the condition keeps its
     * default.
     */
    private static FormulaCondition condition(String dim, String number, String range) {
        FormulaCondition c = new FormulaCondition();
        c.setDimNumber(dim);
        c.setNumber(number);
        c.setRange(range);
        return c;
    }

    @Test
    void conditionsRoundTripAndBadJson() {
        Map<String, List<FormulaCondition>> map = new HashMap<>();
        map.put("k1", Arrays.asList(condition("Entity", "E01", "10"), condition("Account", "A01", "20")));
        map.put("k2", Arrays.asList(condition("Version", "V1", "10")));
        // The test asserts on values by key and list index, so the order of conditions within each
        // key must survive the round trip.
        Map<String, List<FormulaCondition>> back = RuleManageJsonUtil.getConditions(RuleManageJsonUtil.writeValueAsString(map));
        assertEquals(2, back.size());
        assertEquals("A01", back.get("k1").get(1).getNumber());
        assertEquals("Account", back.get("k1").get(1).getDimNumber());
        assertEquals("V1", back.get("k2").get(0).getNumber());

        // getConditions2 reads a bare JSON array of conditions rather than a keyed map.
        List<FormulaCondition> list = RuleManageJsonUtil.getConditions2(RuleManageJsonUtil.writeValueAsString(map.get("k1")));
        assertEquals("E01", list.get(0).getNumber());
        assertEquals("20", list.get(1).getRange());

        // The empty cases differ: getConditions gives null for an empty string, getConditions2
        // gives an empty list for null, and writing null throws instead of returning a string.
        assertNull(RuleManageJsonUtil.getConditions(""));
        assertTrue(RuleManageJsonUtil.getConditions2(null).isEmpty());
        assertThrows(KDBizException.class, () -> RuleManageJsonUtil.writeValueAsString(null));
        // Malformed JSON must surface as KDBizException whose message begins with this fixed
        // prefix, so rewording that message breaks the test.
        KDBizException e = assertThrows(KDBizException.class, () -> RuleManageJsonUtil.getConditions("{bad"));
        assertTrue(e.getMessage().startsWith("规则对象关系信息反序列化失败"));
        assertThrows(KDBizException.class, () -> RuleManageJsonUtil.getConditions2("[{bad"));
    }

    @Test
    void memberInfoRoundTrip() {
        // Seven property names; each addInfo call passes values in this same order, so the third
        // value is the longnumber.
        DynamicInfoCollection info = new DynamicInfoCollection("x",
                new String[]{"id", "number", "longnumber", "name", "dimNum", "shortnumber", "datasetnumber"});
        info.addInfo("11", "A01", "Account!A01", "Sales income", "Account", "AC", "DS1");
        info.addInfo("12", "A02", "Account!A02", "Cost", "Account", "AC", "DS1");
        DynamicInfoCollection back = RuleManageJsonUtil.getDyInfoCollection(RuleManageJsonUtil.writeInfoAsString(info));
        assertEquals(2, back.getValues().size());
        assertEquals("Sales income", back.getValues().get(0).getValueByPropName("name"));
        assertEquals("Account!A02", back.getValues().get(1).getValueByPropName("longnumber"));
        // Reuses the property names of info for a name holding a comma and backticks, checking
        // that such characters survive writing and reading.
        DynamicInfoCollection odd = new DynamicInfoCollection("x", info.getPropNames());
        odd.addInfo("13", "A03", "Account!A03", "Rent, office `B`", "Account", "AC", "DS1");
        assertEquals("Rent, office `B`", RuleManageJsonUtil.getDyInfoCollection(RuleManageJsonUtil.writeInfoAsString(odd))
                .getValues().get(0).getValueByPropName("name"));
        assertNull(RuleManageJsonUtil.getDyInfoCollection(null));
        // The cast selects the DynamicInfoCollection overload of writeInfoAsString, since the pojo
        // below uses another overload.
        assertThrows(KDBizException.class, () -> RuleManageJsonUtil.writeInfoAsString((DynamicInfoCollection) null));

        FormulaMemberPojo pojo = new FormulaMemberPojo("m1");
        pojo.getRefDimMembers().add(new DimMemberPojo(1L, "E01", "North", "Entity"));
        pojo.getRefDimMembers().add(new DimMemberPojo(2L, "A01", "Sales", "Account"));
        // The referenced members come back in the order they were added, with the id restored as a
        // Long.
        FormulaMemberPojo refs = RuleManageJsonUtil.getRefDimMembers(RuleManageJsonUtil.writeInfoAsString(pojo));
        assertEquals(2, refs.getRefDimMembers().size());
        assertEquals("Account", refs.getRefDimMembers().get(1).getDimNumber());
        assertEquals(Long.valueOf(1L), refs.getRefDimMembers().get(0).getId());
        assertNull(RuleManageJsonUtil.getRefDimMembers(""));
    }
}
