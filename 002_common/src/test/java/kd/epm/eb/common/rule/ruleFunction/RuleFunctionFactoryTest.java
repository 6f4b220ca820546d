/*
 * Exercises RuleFunctionFactory and RuleFunctionUtils. A function is built from a key, a JSON
 * value map and a name, written to JSON and read back as the matching subclass. A nested function
 * is stored as the child's JSON string under dimmember, with childIsFun set to true. The tests
 * check the parse string, the flattening of children by key, the data row built from a function,
 * and the display text of member conditions.
 */
package kd.epm.eb.common.rule.ruleFunction;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.dao.formula.MemberCondition;

class RuleFunctionFactoryTest {

    /**
     * kv alternates key and value, so it needs an even length. The show string is set to name(key)
     * before serializing. The returned JSON can itself be passed as the dimmember value of another
     * call, which is how nesting is built.
     */
    static String fun(String name, String key, Object... kv) {
        Map<String, Object> vals = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            vals.put((String) kv[i], kv[i + 1]);
        }
        RuleFunction f = RuleFunctionFactory.getFunction(key, SerializationUtils.toJsonString(vals), name);
        f.setFunctionShowStr(name + "(" + key + ")");
        return SerializationUtils.toJsonString(f);
    }

    @Test
    void buildsSerializesAndShowsNestedFunctions() {
        String inner = fun("Parent", "k1", "dimensionlist", "Entity", "dimmember", "E0101");
        String json = fun("Ancestor", "k2", "dimensionlist", "Entity", "dimmember", inner, "childIsFun", true, "level", 2);

        RuleFunction outer = RuleFunctionFactory.fromJsonString(json);
        assertInstanceOf(AncestorRuleFunction.class, outer);
        assertEquals("@Ancestor(k2)", outer.getFunctionShowStr());
        // Trace: the outer Ancestor k2 over Entity, then its dimmember expanded into the inner
        // Parent k1 with E0101 in backticks, then level 2.
        assertEquals("@Ancestor[k2](Entity,@Parent[k1](Entity,`E0101`),2)", outer.genNewFunParseStr());
        // The relation dimension is read straight from the outer JSON's dimensionlist.
        assertEquals("Entity", RuleFunctionUtils.getRelationDimNumber(json));

        Map<String, RuleFunction> flat = new HashMap<>();
        RuleFunctionUtils.putInChildFun(flat, outer);
        // Only the nested child is collected under its key; the outer function is not added to the
        // map.
        assertEquals(Collections.singleton("k1"), flat.keySet());
        assertInstanceOf(ParentRuleFunction.class, flat.get("k1"));

        outer.setBizRuleId(77L);
        DynamicObject row = outer.toDynamicObj();
        assertEquals("Ancestor", row.getString("functiontype"));
        assertEquals("k2", row.getString("functionkey"));
        assertEquals(77L, row.getLong("ruleid"));
        assertEquals("@Ancestor(k2)", row.getString("functionshowstr"));
        assertEquals(2, ((Number) SerializationUtils.fromJsonString(row.getString("functioninfostr"), Map.class).get("level")).intValue());
        // toDynamicObj gives the row a non-zero id even though the function was never given one.
        assertTrue(row.getLong("id") != 0L);

        assertThrows(KDBizException.class, () -> RuleFunctionFactory.getFunction("NoSuchFun"));
    }

    @Test
    void keepsPlainFunctionsAndMissingShowStrings() {
        RuleFunction count = RuleFunctionFactory.getFunction("Count");
        // Count has no subclass of its own, so the factory returns the base RuleFunction, and the
        // JSON round trip keeps that class.
        assertEquals(RuleFunction.class, count.getClass());
        count.setAllVals(new HashMap<>());
        assertEquals(RuleFunction.class, RuleFunctionFactory.fromJsonString(SerializationUtils.toJsonString(count)).getClass());

        RuleFunction children = RuleFunctionFactory.getFunction("Children");
        children.setAllVals(new HashMap<>());
        RuleFunction back = RuleFunctionFactory.fromJsonString(SerializationUtils.toJsonString(children));
        assertInstanceOf(ChildrenRuleFunction.class, back);
        // No show string was set before serializing, so none comes back.
        assertNull(back.getFunctionShowStr());
        assertEquals("", RuleFunctionUtils.getRelationDimNumber(null));
    }

    @Test
    void showsMemberConditionsWithRemovedOnesLast() {
        MemberCondition a = new MemberCondition("E01", "华东", "", "50");
        MemberCondition b = new MemberCondition("E0102", "上海", "", "10");
        b.setRemoveBoolean(Boolean.TRUE);
        MemberCondition c = new MemberCondition("E02", "华南", "", "20");
        // Kept conditions appear in input order, and removed ones follow, wrapped in Remove(...).
        // The scope label follows the fourth constructor argument, so 50, 10 and 20 give three
        // different labels.
        assertEquals("华东.本身及所有下级,华南.直接下级（不含本身）,Remove(上海.本身)",
                RuleFunctionUtils.getFunctionShowString(Arrays.asList(a, b, c)));
        assertEquals("华东.本身及所有下级", RuleFunctionUtils.getFunctionShowString(Collections.singletonList(a)));
        assertThrows(KDBizException.class, () -> RuleFunctionUtils.getFunctionShowString(Collections.emptyList()));
        // An empty list is rejected, and so is a list that holds only removed conditions.
        assertThrows(KDBizException.class, () -> RuleFunctionUtils.getFunctionShowString(Collections.singletonList(b)));
    }
}
