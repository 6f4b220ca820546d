/*
 * Moves a date forward or backward by a number of weekdays, skipping Saturdays and Sundays but no
 * other days. Both public methods share shift.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 工作日计算（周一至周五为工作日）
 */
public class WorkdayUtils {

    private WorkdayUtils() {
    }

    private static boolean isWorkday(Calendar c) {
        int day = c.get(Calendar.DAY_OF_WEEK);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
    }

    /** 截止日期往前推 days 个工作日 */
    public static Date calcBeginByWork(Date dead, Integer days) {
        return shift(dead, days, -1);
    }

    /** 开始日期往后推 days 个工作日 */
    public static Date calcDeadByWork(Date begin, Integer days) {
        return shift(begin, days, 1);
    }

    private static Date shift(Date date, Integer days, int step) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Null or negative days leave the date unchanged, and the time of day is always kept.
        // Starting on a Friday and moving 1 day forward steps over the weekend to Monday.
        int remain = days == null ? 0 : Math.max(days, 0);
        while (remain > 0) {
            c.add(Calendar.DAY_OF_MONTH, step);
            if (isWorkday(c)) {
                remain--;
            }
        }
        return c.getTime();
    }
}
