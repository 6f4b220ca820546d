/*
 * Leap-year test by Gregorian rules: divisible by 4 but not by 100, or divisible by 400.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * 期间工具
 */
public class PeriodUtils {

    private PeriodUtils() {
    }

    public static boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}
