/*
 * Checks how ToolEnum groups rule-editor tools by parent key, how it looks a tool up by its key,
 * and which tools count as range functions or are shown in the page. A null parent key lists the
 * top-level groups. An unknown key gives an empty list.
 */
package kd.epm.eb.common.rule.edit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class ToolEnumTest {

    @Test
    void listsEditorToolsPerGroup() {
        assertEquals(Arrays.asList(ToolEnum.COMPUTE, ToolEnum.LOGIC, ToolEnum.ALL), ToolEnum.getToolsByParentKey(null));
        assertEquals(Arrays.asList(ToolEnum.ADD, ToolEnum.SUB, ToolEnum.MUL, ToolEnum.DIV, ToolEnum.LBRA, ToolEnum.RBRA),
                ToolEnum.getToolsByParentKey("comppute"));
        // The ALL group's code is itself a parent key, and it lists the function categories in the
        // order asserted.
        assertEquals(Arrays.asList(ToolEnum.Relation, ToolEnum.BOOL, ToolEnum.MATH, ToolEnum.FINANCE, ToolEnum.DateFun, ToolEnum.YearValueFun),
                ToolEnum.getToolsByParentKey(ToolEnum.ALL.getCode()));
        assertTrue(ToolEnum.getToolsByParentKey(ToolEnum.MATH.getCode()).contains(ToolEnum.Count));
        assertTrue(ToolEnum.getToolsByParentKey("nosuchgroup").isEmpty());
        assertEquals("计算符号", ToolEnum.COMPUTE.getName());
    }

    @Test
    void resolvesToolsAndTheirKinds() {
        assertEquals(ToolEnum.SumRange, ToolEnum.getToolEnumByKey("SumRange"));
        assertEquals(ToolEnum.Ancestor, ToolEnum.getToolEnumByKey("Ancestor"));
        // An unknown key returns null rather than throwing.
        assertNull(ToolEnum.getToolEnumByKey("nosuch"));
        assertTrue(ToolEnum.rangeFunctionBoolean(ToolEnum.NPV));
        assertFalse(ToolEnum.rangeFunctionBoolean(ToolEnum.ABS));
        // A null tool counts as not being a range function.
        assertFalse(ToolEnum.rangeFunctionBoolean(null));
        assertTrue(ToolEnum.IF.isShowInPage());
        assertTrue(ToolEnum.DateDif.isShowInPage());
        // Operators and some functions, such as ADD and Children, are kept out of the page.
        assertFalse(ToolEnum.ADD.isShowInPage());
        assertFalse(ToolEnum.Children.isShowInPage());
    }
}
