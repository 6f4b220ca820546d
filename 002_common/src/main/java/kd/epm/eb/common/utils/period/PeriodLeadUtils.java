/*
 * Moves a period code forward or backward by a number of periods of the same kind. BgPeriodHelper
 * parses the code into a kind, a year and an index, and this class maps kinds 1, 2, 3 and 4 to 1,
 * 2, 4 and 12 periods per year. The year and index are flattened into one running count, the
 * offset is added, and the count is split back into year and index.
 */
package kd.epm.eb.common.utils.period;

import java.io.Serializable;

/**
 * 期间偏移：在同类型期间（年、半年、季、月）序列上前后移动
 */
public class PeriodLeadUtils {

    private PeriodLeadUtils() {
    }

    /** 偏移量，负数向前 */
    public static class PeriodLead implements Serializable {

        private static final long serialVersionUID = 3390216545107132813L;

        private int lead;

        public PeriodLead() {
        }

        public PeriodLead(int lead) {
            this.lead = lead;
        }

        public int getLead() {
            return lead;
        }

        public void setLead(int lead) {
            this.lead = lead;
        }
    }

    /** 解析偏移文本（整数，可带正负号），无法解析时返回 null */
    public static PeriodLead parse(String lead) {
        // Blank or null text has no offset and returns null, as does non-numeric text.
        if (lead == null || lead.trim().isEmpty()) {
            return null;
        }
        try {
            // Every "+" is removed before parsing, so "+2" gives 2 and " -1 " gives -1.
            return new PeriodLead(Integer.parseInt(lead.trim().replace("+", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 同比用的偏移：默认向前一期（年度期间即上年），其他期间类型由调用方按一年的期间数设置偏移量 */
    public static PeriodLead getCTPLead() {
        // Always a fresh offset of -1.
        return new PeriodLead(-1);
    }

    /**
     * 期间编码按偏移移动后的编码；期间编码不规范时返回 null
     */
    public static String get(String periodNumber, PeriodLead lead) {
        BgPeriodHelper.PeriodType type = BgPeriodHelper.parse(periodNumber);
        if (type == null) {
            return null;
        }
        // A zero or missing offset returns the code unchanged. This happens after the validity
        // check, so a malformed code still gives null.
        if (lead == null || lead.getLead() == 0) {
            return periodNumber;
        }
        int perYear;
        switch (type.getType()) {
            case 1:
                perYear = 1;
                break;
            case 2:
                perYear = 2;
                break;
            case 3:
                perYear = 4;
                break;
            case 4:
                perYear = 12;
                break;
            default:
                return null;
        }
        // Kind 1 counts in years alone. Other kinds count periods since year zero: FY2021.Q1
        // becomes 2021*4+1-1 = 8084.
        int index = type.getType() == 1 ? type.getYear() : type.getYear() * perYear + type.getPeriod() - 1;
        index += lead.getLead();
        if (type.getType() == 1) {
            return BgPeriodHelper.toPeriodNumber(BgPeriodHelper.PeriodType.of(1, index, 0));
        }
        // floorDiv and floorMod keep the index in 1..perYear even across year boundaries. Going
        // back one from 8084 gives 8083, so year 8083/4 = 2020 and index 8083 mod 4 + 1 = 4, which
        // is FY2020.Q4.
        return BgPeriodHelper.toPeriodNumber(BgPeriodHelper.PeriodType.of(type.getType(), Math.floorDiv(index, perYear),
                Math.floorMod(index, perYear) + 1));
    }
}
