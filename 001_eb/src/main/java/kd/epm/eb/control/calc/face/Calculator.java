/*
 * Computes one balance item for a budget balance, chosen by the item's number. Amounts are read
 * with null treated as zero, and the derived items are computed from them. The time-schedule item
 * compares the current time with the span of the balance's budget period.
 */
package kd.epm.eb.control.calc.face;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算余额的计算项：预算数、占用、执行、可用余额、执行率（%）、时间进度（%）
 */
public class Calculator {

    private Calculator() {
    }

    public static Object calc(IBudgetBalance balance, String type) {
        CalculatorTypeEnum calcType = CalculatorTypeEnum.getByNumber(type);
        // An unknown item number or a null balance returns null instead of raising an error.
        if (balance == null || calcType == null) {
            return null;
        }
        BigDecimal budget = nvl(balance.getBudgetAmount());
        BigDecimal occ = nvl(balance.getOccupationAmount());
        BigDecimal exe = nvl(balance.getExecuteAmount());
        switch (calcType) {
            case BUDGET:
                return budget;
            case OCCUPATION:
                return occ;
            case EXECUTE:
                return exe;
            case BALANCE:
                // Example: budget 100, occupied 30 and executed 20 give 50; the result can be
                // negative.
                return budget.subtract(occ).subtract(exe);
            case RATE:
                // A zero budget has no rate, so null is returned instead of dividing by zero.
                if (budget.signum() == 0) {
                    return null;
                }
                // The percentage is rounded half-up to two decimals, e.g. (30 + 20) × 100 / 80 =
                // 62.50.
                return occ.add(exe).multiply(BigDecimal.valueOf(100)).divide(budget, 2, RoundingMode.HALF_UP);
            case TIME_PLAN:
                return timePlan(balance);
            default:
                return null;
        }
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * 时间进度：当前日期在余额期间（年 FY2024 / 月 FY2024.M03 / 季 FY2024.Q1 / 半年 FY2024.H1）内已过的天数比例（%）
     */
    static BigDecimal timePlan(IBudgetBalance balance) {
        Member period = balance.getPeriod(true);
        String number = period == null ? null : period.getNumber();
        // When isEBByModel is true, a period number without FY is prefixed with the Year member:
        // year FY2024 and period M03 give FY2024.M03.
        if (balance.getBizModel() != null && balance.getBizModel().isEBByModel()) {
            Member year = balance.getMember(true, "Year");
            if (year != null && number != null && !number.startsWith("FY")) {
                number = year.getNumber() + "." + number;
            }
        }
        // The four characters after FY are read as the year, so any number shorter than six
        // characters is rejected.
        if (number == null || !number.startsWith("FY") || number.length() < 6) {
            return null;
        }
        int year;
        try {
            year = Integer.parseInt(number.substring(2, 6));
        } catch (NumberFormatException e) {
            return null;
        }
        int startMonth = 1;
        int months = 12;
        int dot = number.indexOf('.');
        // With no period part the span is the whole year. Otherwise the letter picks the span: Q2
        // starts in month 4 and lasts 3 months, and H2 starts in month 7 and lasts 6.
        if (dot > 0 && dot + 2 <= number.length()) {
            String p = number.substring(dot + 1);
            int n;
            try {
                n = Integer.parseInt(p.substring(1));
            } catch (NumberFormatException e) {
                return null;
            }
            switch (p.charAt(0)) {
                case 'M':
                    startMonth = n;
                    months = 1;
                    break;
                case 'Q':
                    startMonth = (n - 1) * 3 + 1;
                    months = 3;
                    break;
                case 'H':
                    startMonth = (n - 1) * 6 + 1;
                    months = 6;
                    break;
                default:
                    return null;
            }
        }
        Calendar start = Calendar.getInstance();
        // clear zeroes the time fields, so the span starts at midnight in the default time zone.
        start.clear();
        start.set(year, startMonth - 1, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, months);
        long now = System.currentTimeMillis();
        long s = start.getTimeInMillis();
        long e = end.getTimeInMillis();
        // The end is the first instant after the span; before the span the result is 0, and from
        // the end onward it is 100.
        if (now <= s) {
            return BigDecimal.ZERO;
        }
        if (now >= e) {
            return BigDecimal.valueOf(100);
        }
        // Example: FY2024.Q1 spans 91 days (31 + 29 + 31 in a leap year), so 45.5 days in gives
        // 50.00.
        return BigDecimal.valueOf(now - s).multiply(BigDecimal.valueOf(100)).divide(BigDecimal.valueOf(e - s), 2, RoundingMode.HALF_UP);
    }
}
