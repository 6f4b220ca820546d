/*
 * Turns epoch-millisecond timestamps into chart axis labels by period type: 1 is year, 2 is
 * half-year, 3 is quarter, and any other value is yyyy-MM. The zh-CN request language picks
 * localized resource formats; any other language uses the HF and Q styles.
 */
package kd.epm.eb.business.forecast.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class ForecastChartHelper {

    public static List<String> formatTime(List<Long> timeList, int periodType) {
        // The language is read once per list rather than once per timestamp.
        boolean isZh = "zh-CN".equals(RequestContext.get().getLang().getLangTag());
        return timeList.stream().map(t->formatTime(t, periodType, isZh)).collect(Collectors.toList());
    }

    private static String formatTime(Long timestamp, int periodType, boolean isZh) {
        // Fields come from the default time zone, and Calendar.MONTH is zero-based.
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(timestamp);
        switch (periodType) {
            case 1:
                return String.format("%s", cc.get(Calendar.YEAR));
            case 2:
                String halfYear;
                String format;
                if (isZh) {
                    // MONTH / 6 is 0 for January to June and 1 for July to December: August (MONTH
                    // 7) gives 1, so the label is second half.
                    halfYear = (cc.get(Calendar.MONTH) / 6 >= 1) ?
                            ResManager.loadKDString("下半年", "ForecastService_9", "epm-eb-business") :
                            ResManager.loadKDString("上半年", "ForecastService_8", "epm-eb-business");
                    format = ResManager.loadKDString("%1$s年%2$s", "ForecastService_10", "epm-eb-business");
                } else {
                    halfYear = (cc.get(Calendar.MONTH) / 6 >= 1) ? "HF2" : "HF1";
                    format = ResManager.loadKDString("%1$s.%2$s", "ForecastService_11", "epm-eb-business");
                }

                return String.format(format, cc.get(Calendar.YEAR), halfYear);

            case 3:
                // May is MONTH 4, and 4 / 3 + 1 gives quarter 2.
                int quarter = (cc.get(Calendar.MONTH) / 3) + 1;
                String quarterFormat;
                if (isZh) {
                    quarterFormat = ResManager.loadKDString("%1$s年%2$s季度", "ForecastService_12", "epm-eb-business");
                } else {
                    quarterFormat = ResManager.loadKDString("%1$s.Q%2$s", "ForecastService_13", "epm-eb-business");
                }
                return String.format(quarterFormat, cc.get(Calendar.YEAR), quarter);

            default:
                return new SimpleDateFormat("yyyy-MM").format(cc.getTime());

        }
    }
}
