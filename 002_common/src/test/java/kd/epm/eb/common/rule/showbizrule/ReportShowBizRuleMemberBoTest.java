/*
 * Checks how ReportShowBizRuleMemberBo folds the values added to it into one display value for
 * each aggregation type. The helper gives every object the same dimension map of 2 entities by 3
 * accounts, adds the values in order, and returns getValue.
 */
package kd.epm.eb.common.rule.showbizrule;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;

class ReportShowBizRuleMemberBoTest {

    private static Object agg(AggType type, RealDataType dataType, String... values) {
        ReportShowBizRuleMemberBo bo = new ReportShowBizRuleMemberBo();
        bo.setAggType(type);
        bo.setDataType(dataType);
        Map<String, Set<String>> dims = new HashMap<>();
        dims.put("Entity", new HashSet<>(Arrays.asList("E01", "E02")));
        dims.put("Account", new HashSet<>(Arrays.asList("A01", "A02", "A03")));
        bo.setDimToMemMap(dims);
        for (String v : values) {
            bo.addValue(v);
        }
        return bo.getValue();
    }

    private static void same(String expected, Object actual) {
        // compareTo ignores scale, so "10" matches 10.0000000000.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void aggregatesRuleMemberValuesForDisplay() {
        same("12.5", agg(AggType.SUM, RealDataType.BigDecimal, "10", "", "2.5"));
        same("4.1666666667", agg(AggType.AVG, RealDataType.BigDecimal, "10", "", "2.5"));
        // AVG divides the sum 12.5 by the three added values, giving 4.1666666667. AVGINCLUDEEMPTY
        // divides it by the six Entity×Account combinations, giving 2.0833333333. Both results
        // have ten decimals.
        same("2.0833333333", agg(AggType.AVGINCLUDEEMPTY, RealDataType.BigDecimal, "10", "", "2.5"));
        same("10", agg(AggType.MAX, RealDataType.BigDecimal, "-1", "10", "2.5"));
        same("-1", agg(AggType.MIN, RealDataType.BigDecimal, "3", "-1", "2.5"));
        // NPV gives the first value, 3, while a null type sums 3 + 7 to 10.
        same("3", agg(AggType.NPV, RealDataType.BigDecimal, "3", "7"));
        same("10", agg(null, RealDataType.BigDecimal, "3", "7"));
        // Without a data type the value is not treated as a number, and "abc" comes back as is.
        assertEquals("abc", agg(AggType.SUM, null, "abc", "7"));
        // With no values added, the result is null.
        assertNull(agg(AggType.SUM, RealDataType.BigDecimal));
    }

    @Test
    void averagesValuesWithMoreThanTenDecimals() {
        // 0.123456789012 divided by 1 is cut to ten decimals, 0.1234567890. Divided by 6 it is
        // 0.0205761315.
        same("0.123456789", agg(AggType.AVG, RealDataType.BigDecimal, "0.123456789012"));
        same("0.0205761315", agg(AggType.AVGINCLUDEEMPTY, RealDataType.BigDecimal, "0.123456789012"));
    }
}
