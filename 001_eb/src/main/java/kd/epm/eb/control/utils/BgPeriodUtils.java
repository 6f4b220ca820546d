/*
 * Builds period numbers from a year and a month: "FY" plus the year, and for months ".M" plus the
 * month padded to two digits (3 gives M03, 11 gives M11).
 */
package kd.epm.eb.control.utils;

/**
 * 预算控制使用的期间编码工具
 */
public class BgPeriodUtils {

    private BgPeriodUtils() {
    }

    /**
     * 年度期间编码：FY2024
     */
    public static String getPeriodYear(int year) {
        return "FY" + year;
    }

    /**
     * 月度期间编码：FY2024.M01
     */
    public static String getPeriodMonth(int year, int month) {
        return getPeriodYear(year) + ".M" + (month < 10 ? "0" + month : String.valueOf(month));
    }
}
