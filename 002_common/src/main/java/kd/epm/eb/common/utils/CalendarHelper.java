/*
 * Reports the year of a Calendar created along with the instance, so the value stays fixed at the
 * time of construction.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;

/**
 * 日历
 */
public class CalendarHelper {

    private final Calendar calendar = Calendar.getInstance();

    /** 当前年份 */
    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }
}
