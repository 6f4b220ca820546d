/*
 * A GL period whose id, number and end date are fixed at construction. It also derives a period
 * string of the form "FY<year>.M<period>" from the number, computed on first request and then
 * cached.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.Date;

public class GlPeriod {

    private Long id;
    private String number;
    private Date endDate;

    private String ebPeriodStr;

    public GlPeriod(Long id, String number, Date endDate) {
        this.id = id;
        this.number = number;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * The year comes from the first four characters of the number and the period from the next
     * two. For example, "202403" gives "FY2024.M03". A number ending in "T" whose period part is
     * above 12 is capped at 12, so "202413T" gives "FY2024.M12". A number shorter than six
     * characters leaves the result null. Because the cache check tests for null, such a number is
     * examined again on every call.
     */
    public String getEbPeriodStr() {
        if (ebPeriodStr == null) {
            // 没生成过则生成一次
            if(number.length()>=6){
                String yearNumber = number.substring(0, 4);
                String periodNumber = number.substring(4, 6);

                // 特殊处理 T 年结账期间
                if (number.endsWith("T") && Integer.parseInt(periodNumber) > 12) {
                    periodNumber = "12";
                }

                // 转换格式
                ebPeriodStr = "FY" + yearNumber + ".M" + periodNumber;
            }
        }
        return ebPeriodStr;
    }

}
