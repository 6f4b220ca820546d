/*
 * Tests how BgPeriodHelper handles period codes such as FY2021.Q3: parsing into type, year and
 * period, rebuilding the code, turning it into a date and comparing two codes. As the expected
 * rows pair them, type 1 is a year with period 0, 2 a half year, 3 a quarter and 4 a month.
 * parseEb reads the underscore-joined form. A code that fits no form gives null from the parsers
 * but a KDBizException from the comparisons.
 */
package kd.epm.eb.common.utils.period;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.period.BgPeriodHelper.PeriodType;

import org.junit.jupiter.api.Test;

/** J35: budget-period codes parsed, rebuilt and compared. */
class BgPeriodHelperTest {

    /**
     * Formats as yyyy-MM-dd so the assertions compare days only.
     */
    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static void assertType(PeriodType t, int type, int year, int period) {
        assertEquals(type, t.getType());
        assertEquals(year, t.getYear());
        assertEquals(period, t.getPeriod());
    }

    @Test
    void parsesCodesAndRebuildsThem() {
        String[] codes = {"FY2021", "FY2021.HF2", "FY2021.Q3", "FY2021.M11"};
        // Each row matches the code at the same index as {type, year, period}.
        int[][] expected = {{1, 2021, 0}, {2, 2021, 2}, {3, 2021, 3}, {4, 2021, 11}};
        for (int i = 0; i < codes.length; i++) {
            PeriodType t = BgPeriodHelper.parse(codes[i]);
            assertType(t, expected[i][0], expected[i][1], expected[i][2]);
            assertEquals(codes[i], BgPeriodHelper.toPeriodNumber(t));
        }
        // parseEb accepts two year parts before the period, or a bare year; FY2022_Q2 has only one
        // year part and gives null.
        assertType(BgPeriodHelper.parseEb("FY2022_FY2022_Q2"), 3, 2022, 2);
        assertType(BgPeriodHelper.parseEb("FY2022"), 1, 2022, 0);
        assertNull(BgPeriodHelper.parseEb("FY2022_Q2"));
        assertNull(BgPeriodHelper.parse("FY2021.W1"));
        assertNull(BgPeriodHelper.parse(""));
        assertNull(BgPeriodHelper.toPeriodNumber(null));
    }

    @Test
    void periodsTurnIntoDatesAndCompare() {
        // A year and a half year give their last day, Q3 gives the 15th of September, and a month
        // gives its first day; the extra true argument lets the underscore form be read.
        assertEquals("2021-12-31", day(BgPeriodHelper.periodNumberToDate("FY2021")));
        assertEquals("2021-06-30", day(BgPeriodHelper.periodNumberToDate("FY2021.HF1")));
        assertEquals("2021-09-15", day(BgPeriodHelper.periodNumberToDate("FY2021.Q3")));
        // A month without a leading zero, M4, is accepted.
        assertEquals("2021-04-01", day(BgPeriodHelper.periodNumberToDate("FY2021.M4")));
        assertEquals("2021-04-01", day(BgPeriodHelper.periodNumberToDate("FY2021_FY2021_M4", true)));

        // M2 sorts before Q1 even though it lies inside Q1, and a later year's month sorts after
        // an earlier year; null sorts first, and a code sorts after an empty one.
        assertEquals(-1, BgPeriodHelper.comparePeriod("FY2021.M2", "FY2021.Q1"));
        assertEquals(1, BgPeriodHelper.comparePeriod("FY2022.M1", "FY2021"));
        assertEquals(0, BgPeriodHelper.comparePeriod("FY2021.Q1", "FY2021.Q1"));
        assertEquals(-1, BgPeriodHelper.comparePeriod(null, "FY2021"));
        assertEquals(1, BgPeriodHelper.comparePeriod("FY2021", ""));
        // compareTo only promises the sign.
        assertTrue(BgPeriodHelper.compareTo("FY2021.M01", "FY2021.M02") < 0);
        assertEquals(0, BgPeriodHelper.compareTo("FY2021", "FY2021"));

        // compareType is true when both codes have the same period type, whatever the year.
        assertTrue(BgPeriodHelper.compareType("FY2021.M01", "FY2022.M12"));
        assertFalse(BgPeriodHelper.compareType("FY2021.M01", "FY2021.Q1"));
        assertFalse(BgPeriodHelper.compareType("FY2021", "FY2021.Q1"));
        assertTrue(BgPeriodHelper.compareType("FY2021", "FY2030"));
    }

    @Test
    void badCodesAreRejected() {
        // An unknown period letter and a non-numeric year both throw, the first with a fixed
        // message; compareTo also throws on null, where comparePeriod returns -1.
        KDBizException e = assertThrows(KDBizException.class, () -> BgPeriodHelper.comparePeriod("FY2021.W1", "FY2021"));
        assertEquals("期间编码不正确", e.getMessage());
        assertThrows(KDBizException.class, () -> BgPeriodHelper.comparePeriod("FYabc", "FY2021"));
        assertThrows(KDBizException.class, () -> BgPeriodHelper.compareTo(null, "FY2021"));
    }
}
