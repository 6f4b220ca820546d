/*
 * Builds budget period codes from numbers, for example year 2021 and quarter 3 give "FY2021.Q3".
 * Numbers are appended as given, with no range check.
 */
package kd.epm.eb.common.utils.period;

/**
 * 预算期间编码：FY2021、FY2021.HF1、FY2021.Q1、FY2021.M01
 */
public class BgPeriodUtils {

    private BgPeriodUtils() {
    }

    public static String getPeriodYear(int year) {
        return "FY" + year;
    }

    public static String getBgPeriodHalfYear(int year, int halfYear) {
        return getPeriodYear(year) + ".HF" + halfYear;
    }

    public static String getBgPeriodQuarter(int year, int quarter) {
        return getPeriodYear(year) + ".Q" + quarter;
    }

    /**
     * Month 3 gives "FY2021.M03"; months 10 to 12 are used unchanged.
     */
    public static String getBgPeriodMonth(int year, int month) {
        // months are numbered with two digits (FY2021.M01), as the period members are
        return getPeriodYear(year) + ".M" + (month < 10 ? "0" + month : String.valueOf(month));
    }
}
