/*
 * Tests that FormulaVisit writes a parsed rule back as text. roundTrip parses with Parse2RPN and
 * then visits the tree with a new context. Spaces in the input are dropped, and an unclosed
 * expression fails during parsing with ParseException.
 */
package kd.epm.eb.olap.impl.execute.impl.visit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

class FormulaVisitTest {

    private static String roundTrip(String formula) {
        Parse2RPN parser = new Parse2RPN(formula);
        parser.parse();
        return new FormulaVisit().visit(parser.getExpr(), new FormulaVisitContext()).getFormulaStr();
    }

    @Test
    void writesParsedRuleBack() {
        // This rule mixes IF, a range function, arithmetic and parentheses, and must come back
        // unchanged.
        String rule = "MBR:[m1]=IF(MBR:[m2]>0,@SumRange(MBR:[m3],RangeMemberSetFun)+1,MBR:[m4]*(2-MBR:[m5]))";
        assertEquals(rule, roundTrip(rule));
        assertEquals("MBR:[m1]=MBR:[m2]+MBR:[m3]", roundTrip("MBR:[m1] = MBR:[m2] + MBR:[m3]"));
        assertThrows(ParseException.class, () -> roundTrip("MBR:[m1]=(MBR:[m2]+"));
    }

    @Test
    void writesFunctionsBack() {
        // These cover range functions, a multi-argument Max, nested AND and OR, a quoted unit,
        // bracketed function keys, backquoted members and an empty IF branch. Each must come back
        // unchanged.
        String[] rules = {
                "MBR:[m1]=@AVGRange(MBR:[m2],RangeMemberSetFun)+@IRR(MBR:[m3],RangeMemberSetFun,0.2)",
                "MBR:[m1]=@Max(MBR:[m2],MBR:[m3],5)-@ABS(MBR:[m4])",
                "MBR:[m1]=IF(AND(MBR:[m2]>1,OR(MBR:[m3]<2,MBR:[m4]=3)),MBR:[m5],)",
                "MBR:[m1]=@DateDif(MBR:[m2],MBR:[m3],'M')",
                "MBR:[m1]=IF(@IsAttribute[f1](Entity,`color`,`red`),MBR:[m2],0)",
                "MBR:[m1]=@SumRange(MBR:[m2],@Ancestor[f2](Entity,`E01`,2))",
        };
        for (String rule : rules) {
            assertEquals(rule, roundTrip(rule));
        }
    }
}
