/*
 * Checks lookups over RuleFunctionEnum: grouping by function type, the functions allowed under a
 * parent function name, name lookup with and without an error, and the cut and FI category tests.
 * It also checks which FunctionItemEnum items belong to a function, and that RuleExecuteTypeEnum
 * resolves type codes.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;

class RuleFunctionEnumTest {

    @Test
    void groupsFunctionsByTypeAndParent() {
        assertEquals(Arrays.asList(RuleFunctionEnum.RecognitionP, RuleFunctionEnum.RecognitionPC, RuleFunctionEnum.RecognitionSP),
                RuleFunctionEnum.getFunctionsByType(RuleFunctionTypeEnum.Finance));
        // Type All returns every constant, while a null type gives an empty list rather than
        // throwing.
        assertEquals(RuleFunctionEnum.values().length, RuleFunctionEnum.getFunctionsByType(RuleFunctionTypeEnum.All).size());
        assertTrue(RuleFunctionEnum.getFunctionsByType(null).isEmpty());
        // The parent name is given in lower case here, while 279 uses "Sibling".
        assertEquals(Arrays.asList(RuleFunctionEnum.Parent, RuleFunctionEnum.CurrMBR, RuleFunctionEnum.Ancestor),
                RuleFunctionEnum.getFunctionsByParentFunName("sibling"));
        assertEquals(Arrays.asList(RuleFunctionEnum.GetAttribute), RuleFunctionEnum.getFunctionsByParentFunName("AttributeValFun"));
        // A function with no child list yields null, not an empty list, so callers must check for
        // null.
        assertNull(RuleFunctionEnum.getFunctionsByParentFunName("Count"));
        assertTrue(RuleFunctionEnum.childIsSetFun("Attribute") && !RuleFunctionEnum.childIsSetFun("Children"));
        assertTrue(RuleFunctionEnum.childIsMembFun("Ancestor") && !RuleFunctionEnum.childIsMembFun("CurrMBR"));
    }

    @Test
    void namesKindsAndItemsOfFunctions() {
        assertEquals(RuleFunctionEnum.YearValue, RuleFunctionEnum.getFunctionEnumByName("YearValue"));
        // The throwing lookup puts the unknown name in its message; the NoError variant returns
        // null instead.
        KDBizException e = assertThrows(KDBizException.class, () -> RuleFunctionEnum.getFunctionEnumByName("Nope"));
        assertEquals("没有该函数：Nope", e.getMessage());
        assertNull(RuleFunctionEnum.getFunctionEnumByNameNoError("Nope"));
        assertTrue(RuleFunctionEnum.isCutFunction("Children"));
        assertFalse(RuleFunctionEnum.isCutFunction("IsAttribute"));
        assertTrue(RuleFunctionEnum.isFIFunction("RecognitionPC"));
        assertFalse(RuleFunctionEnum.isFIFunction("Date"));

        // YearValue takes an ACCOUNT item and Children does not.
        assertTrue(FunctionItemEnum.getItemByFunction(RuleFunctionEnum.YearValue).contains(FunctionItemEnum.ACCOUNT));
        assertFalse(FunctionItemEnum.getItemByFunction(RuleFunctionEnum.Children).contains(FunctionItemEnum.ACCOUNT));
        assertTrue(Arrays.asList(FunctionItemEnum.getItemKeysByFunctionName("Sibling")).containsAll(Arrays.asList("dimensionlist", "dimmember")));

        assertEquals(RuleExecuteTypeEnum.FORECAST, RuleExecuteTypeEnum.getByType("11"));
        // An unknown type code falls back to DEPEN instead of null.
        assertEquals(RuleExecuteTypeEnum.DEPEN, RuleExecuteTypeEnum.getByType("99"));
    }
}
