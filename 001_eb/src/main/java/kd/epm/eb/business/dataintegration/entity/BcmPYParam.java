/*
 * Holds a period number and a year number and derives a combined period string from them.
 */
package kd.epm.eb.business.dataintegration.entity;

public class BcmPYParam {

    private String periodNumber;
    private String yearNumber;
    private String ebPeriodStr;

    public BcmPYParam(String periodNumber, String yearNumber) {
        this.periodNumber = periodNumber;
        this.yearNumber = yearNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public String getEbPeriodStr() {
        // Built once and cached. For example, year "Y1" and period "M_M03" give "Y1.M03", with
        // every "M_M" becoming "M"; a null periodNumber throws here.
        if (ebPeriodStr == null) {
            ebPeriodStr = yearNumber + "." + periodNumber.replace("M_M", "M");
        }
        return ebPeriodStr;
    }

}
