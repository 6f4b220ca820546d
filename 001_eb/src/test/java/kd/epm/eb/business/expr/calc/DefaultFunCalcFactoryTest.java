/*
 * Evaluates expression trees over an in-memory DataReader with a two-dimension coordinate of
 * Account and Entity. Cells fix Account and take Entity from the evaluator's current member, E01.
 * The test covers arithmetic when a cell is missing, division by zero, string concatenation,
 * comparisons, a tolerance check, AND, NOTNULL and IF. It also checks that NOTNULL rejects a
 * non-cell argument and that the default function table holds more than one "+" entry.
 */
package kd.epm.eb.business.expr.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.expr.Coordy;
import kd.epm.eb.business.expr.DataReader;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConstExpr;
import kd.epm.eb.business.expr.expr.FunExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.oper.Oper;

class DefaultFunCalcFactoryTest {

    /**
     * Field order matters here: the reader and evaluator are built from the coordy declared above
     * them.
     */
    private final Coordy coordy = new Coordy(Arrays.asList("Account", "Entity"));
    private final DataReader reader = new DataReader(coordy);
    private final Evaluator ev = new Evaluator(coordy, reader);

    /**
     * Stores a value in the reader at the given account and Entity E01, the only entity the tests
     * read.
     */
    private void put(String acc, Object value) {
        reader.addData(new Member[]{coordy.getMember("Account", acc), coordy.getMember("Entity", "E01")}, value);
    }

    /**
     * Fixes only Account, so the evaluator's current Entity member completes the cell coordinate.
     */
    private static IExpress cell(String acc) {
        return new MemberGroupExpr(Collections.singletonMap("Account", acc));
    }

    private static IExpress bin(IExpress l, String op, IExpress r) {
        return new BinaryExpr(l, Oper.of(op), r);
    }

    private static BigDecimal num(String s) {
        return new BigDecimal(s);
    }

    /** C2: cells read through the DataReader, arithmetic with the null rules, comparisons and tolerance checks */
    @Test
    void formulaOverCells() {
        put("A1", 100);
        put("A2", new BigDecimal("40"));
        put("T", "x");
        // The current Entity has to be set before any calc, or cells would not resolve to E01.
        ev.setCurrentMember("Entity", "E01");
        assertEquals(0, num("140").compareTo((BigDecimal) bin(cell("A1"), "+", cell("A2")).calc(ev)));
        // For + and -, a missing cell acts as zero: 100 + missing = 100, and missing - 40 = -40.
        assertEquals(0, num("100").compareTo((BigDecimal) bin(cell("A1"), "+", cell("NONE")).calc(ev)));
        assertEquals(0, num("-40").compareTo((BigDecimal) bin(cell("NONE"), "-", cell("A2")).calc(ev)));
        // Multiplying by a missing cell gives null, and dividing by zero also gives null rather
        // than an exception.
        assertNull(bin(cell("A1"), "*", cell("NONE")).calc(ev));
        assertNull(bin(cell("A1"), "/", new ConstExpr(BigDecimal.ZERO)).calc(ev));
        // 100 / 40 gives 2.5.
        assertEquals(0, num("2.5").compareTo((BigDecimal) bin(cell("A1"), "/", cell("A2")).calc(ev)));
        // With two strings, + concatenates them.
        assertEquals("ab", bin(new ConstExpr("a"), "+", new ConstExpr("b")).calc(ev));
        assertEquals(true, bin(cell("A1"), ">", cell("A2")).calc(ev));
        // N1 and N2 are both missing, and they compare as equal: = and >= are true, <> and < are
        // false.
        assertEquals(true, bin(cell("N1"), "=", cell("N2")).calc(ev));
        assertEquals(true, bin(cell("N1"), ">=", cell("N2")).calc(ev));
        assertEquals(false, bin(cell("N1"), "<>", cell("N2")).calc(ev));
        assertEquals(false, bin(cell("N1"), "<", cell("N2")).calc(ev));
        // 100 = 40 + 55, that is 95, is false. absoluteCompare with tolerance 5 accepts the
        // difference of 5, but tolerance 4 does not.
        IExpress eq = bin(cell("A1"), "=", bin(cell("A2"), "+", new ConstExpr(num("55"))));
        assertEquals(false, eq.calc(ev));
        assertEquals(true, new FunExpr("absoluteCompare", new IExpress[]{eq, new ConstExpr(num("5"))}).calc(ev));
        assertEquals(false, new FunExpr("absoluteCompare", new IExpress[]{eq, new ConstExpr(num("4"))}).calc(ev));
        assertEquals(true, new FunExpr("AND", new IExpress[]{bin(cell("A1"), ">", cell("A2")),
                new FunExpr("NOTNULL", new IExpress[]{cell("A1")})}).calc(ev));
        // NOTNULL on an empty cell gives false.
        assertEquals(false, new FunExpr("NOTNULL", new IExpress[]{cell("A9")}).calc(ev));
        // 100 < 40 is false, so IF returns its third argument, A2, which is 40.
        assertEquals(0, num("40").compareTo((BigDecimal) new FunExpr("IF", new IExpress[]{
                bin(cell("A1"), "<", cell("A2")), cell("A1"), cell("A2")}).calc(ev)));
        assertThrows(KDBizException.class, () -> new FunExpr("NOTNULL", new IExpress[]{new ConstExpr(num("1"))}).calc(ev));
        assertTrue(DefaultFunCalcFactory.getDefaultFunTable().get("+").size() >= 2);
    }
}
