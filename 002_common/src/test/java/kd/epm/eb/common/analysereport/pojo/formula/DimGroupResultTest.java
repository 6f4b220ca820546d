/*
 * Checks how a dimension-group result makes display text and a value for further calculation.
 * Rates show as percentages. Numbers show with thousands grouping and a fixed digit count after
 * the value is divided by 10 to the power of unit; for example 123456 with unit 4 gives 12.3456,
 * shown as "12". Dates show as yyyy-MM-dd HH:mm:ss, other objects as their text, and null as an
 * empty string.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

class DimGroupResultTest {

    /**
     * Builds a numeric result. digit is the number of decimal places, and unit is the power of ten
     * the shown value is divided by.
     */
    private static DimGroupResult of(String value, DataFormatTypeEnum type, int digit, int unit) {
        return new DimGroupResult(new BigDecimal(value), true, DimGroupTypeEnum.NUMBER, new DimGroupDataFormat(type, digit, unit));
    }

    @Test
    void formatsIndicatorValues() {
        assertEquals("12.35%", of("0.123456", DataFormatTypeEnum.RATE, 2, 0).getShowResult());
        assertEquals("-50%", of("-0.5", DataFormatTypeEnum.RATE, 0, 0).getShowResult());
        assertEquals("1,234,567.89", of("1234567.891", DataFormatTypeEnum.NUMBER, 2, 0).getShowResult());
        // 1234567.891 divided by 10^3 is 1234.567891, which shows with three digits as 1,234.568.
        assertEquals("1,234.568", of("1234567.891", DataFormatTypeEnum.NUMBER, 3, 3).getShowResult());
        assertEquals("12", of("123456", DataFormatTypeEnum.NUMBER, 0, 4).getShowResult());
        assertEquals("0.00", of("0", DataFormatTypeEnum.NUMBER, 2, 0).getShowResult());

        assertEquals("2026-03-04 05:06:07", new DimGroupResult(new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7).getTime()).getShowResult());
        assertEquals("abc", new DimGroupResult("abc").getShowResult());
        assertEquals("", new DimGroupResult((Object) null).getShowResult());
    }

    @Test
    void roundsValuesForFurtherCalculation() {
        // A rate with 2 digits is kept as a fraction rounded to 4 places: 0.123456 becomes 0.1235,
        // which displays as 12.35%.
        assertEquals(new BigDecimal("0.1235"), of("0.123456", DataFormatTypeEnum.RATE, 2, 0).getToCalculateResult());
        // The unit does not scale the calculation value. 1234567.891 keeps its size and is only
        // rounded to one decimal place.
        assertEquals(new BigDecimal("1234567.9"), of("1234567.891", DataFormatTypeEnum.NUMBER, 1, 3).getToCalculateResult());
    }
}
