/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.TimeServiceHelper: the server time. A test may
   fix the clock with setFixedNow. */
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {

    private static volatile Date fixedNow;

    private TimeServiceHelper() {
    }

    public static Date now() {
        Date fixed = fixedNow;
        return fixed == null ? new Date() : new Date(fixed.getTime());
    }

    /** Fixes the clock (null goes back to the system clock). */
    public static void setFixedNow(Date date) {
        fixedNow = date == null ? null : new Date(date.getTime());
    }
}
