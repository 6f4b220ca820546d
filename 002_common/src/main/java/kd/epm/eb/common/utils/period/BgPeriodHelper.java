/*
 * Turns budget period codes into a (type, year, period) triple, builds codes back from that
 * triple, and orders periods by mapping each one to a fixed calendar date. parse reads
 * dot-separated codes such as FY2021.Q1, and parseEb reads underscore-separated codes whose third
 * segment holds the period. periodNumberToDate picks one of the two parsers and turns the triple
 * into a date, and comparePeriod compares those dates. compareTo instead orders the raw strings,
 * and compareType checks only whether two dot codes have the same shape.
 */
package kd.epm.eb.common.utils.period;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @description  预算期间辅助类
 */
public class BgPeriodHelper {
    /**
     *  要求预算期间编码格式：
     *
     *      年度：FY2021
     *		半年：FY2021.HF1、FY2021.HF2
     *		季度：FY2021.Q1、...
     *		月度：FY2021.M1、...M12
     *
     * @param periodNumber  预算期间编码：FY2021.Q1
     * @return
     *	 类型type : 1 年度 2半年度 3季度 4月度
     *
     */
    public static PeriodType parse(String periodNumber){
        // Null or empty input returns null instead of throwing.
        if(StringUtils.isEmpty(periodNumber)){
            return null;
        }

        String[] split = periodNumber.split("\\.");
        if (split!=null && split.length>0){
                String yearStr = split[0];
            // If the first segment lacks the FY prefix, the year stays 1900. If it has the prefix
            // but a non-numeric tail, parseInt throws NumberFormatException.
            int year=1900 ;
            if (yearStr!=null && yearStr.indexOf("FY")==0){
                year = Integer.parseInt(yearStr.substring(2));
            }

            // Example: "FY2021" splits into one segment, giving type 1, year 2021, period 0.
            if (split.length==1){   // 只有年度
                return new PeriodType(1,year,0);
            }

            if (split.length==2){   // 有一段期间
                String periodStr = split[1];
                if (periodStr!=null){
                    // Prefixes are tried in the order HF, Q, M. For example, "FY2021.Q3" gives
                    // type 3, year 2021, period 3. The number is not range-checked, so "M13"
                    // parses as period 13.
                    if (periodStr.indexOf("HF")==0){   // 半年
                        int halfYear = Integer.parseInt(periodStr.substring(2));
                        return new PeriodType(2,year,halfYear);
                    }else if (periodStr.indexOf("Q")==0){   // 季
                        int quarter = Integer.parseInt(periodStr.substring(1));
                        return new PeriodType(3,year,quarter);
                    }else if (periodStr.indexOf("M")==0){   // 月
                        int month = Integer.parseInt(periodStr.substring(1));
                        return new PeriodType(4,year,month);
                    }
                }
            }
        }

        // This is reached for three or more dot segments, or for a period prefix other than HF, Q
        // or M.
        return null;   // 格式不是标准格式
    }
    /**
     *  要求预算期间编码以下划线分隔：
     *
     *      年度：FY2021
     *		其他：共三段，第三段为期间（HF1、Q1、M1 等）
     *
     * @param periodNumber  预算期间编码
     * @return
     *	 类型type : 1 年度 2半年度 3季度 4月度
     *
     */
    public static PeriodType  parseEb(String periodNumber){
        if(StringUtils.isEmpty(periodNumber)){
            return null;
        }

        // Example: "FY2021_X_M5" splits into three segments and the middle one is ignored, giving
        // type 4, year 2021, period 5. A code with exactly two segments matches neither size check
        // and returns null.
        String[] split = periodNumber.split("_");
        if (split!=null && split.length>0){
            String yearStr = split[0];
            int year=1900 ;
            if (yearStr!=null && yearStr.indexOf("FY")==0){
                year = Integer.parseInt(yearStr.substring(2));
            }

            if (split.length==1){   // 只有年度
                return new PeriodType(1,year,0);
            }

            if (split.length==3){   // 第三段为期间
                String periodStr = split[2];
                if (periodStr!=null){
                    if (periodStr.indexOf("HF")==0){   // 半年
                        int halfYear = Integer.parseInt(periodStr.substring(2));
                        return new PeriodType(2,year,halfYear);
                    }else if (periodStr.indexOf("Q")==0){   // 季
                        int quarter = Integer.parseInt(periodStr.substring(1));
                        return new PeriodType(3,year,quarter);
                    }else if (periodStr.indexOf("M")==0){   // 月
                        int month = Integer.parseInt(periodStr.substring(1));
                        return new PeriodType(4,year,month);
                    }
                }
            }
        }

        return null;   // 同parse（String periodNumber）
    }

    /**
     * 通过预算期间对象 转成 预算期间编码
     * @param periodType
     * @return
     */
    public static String toPeriodNumber(PeriodType periodType){
        // A null triple returns null. A type outside 1 to 4 falls to default, so the result is
        // also null.
        if (periodType==null){
            return null;
        }

        String periodNumber=null;

        switch (periodType.getType()){
            case 1:
                // The exact code text comes from BgPeriodUtils; this method only chooses which
                // builder to call for the type.
                periodNumber = BgPeriodUtils.getPeriodYear(periodType.getYear());   // 年度
                break;
            case 2:   // 半年度
                periodNumber = BgPeriodUtils.getBgPeriodHalfYear(periodType.getYear(),periodType.getPeriod());
                break;
            case 3:   // 季
                periodNumber = BgPeriodUtils.getBgPeriodQuarter(periodType.getYear(),periodType.getPeriod());
                break;
            case 4:    // 月
                periodNumber = BgPeriodUtils.getBgPeriodMonth(periodType.getYear(),periodType.getPeriod());
                break;
            default:
                break;
        }
        return periodNumber;
    }

    /**
     * 比较两个预算期间的 早晚
     * @param periodNumber1
     * @param periodNumber2
     * @return
     *         -1 表示 periodNumber1 早于 periodNumber2
     *          0 两个周期相等
     *          1 表示 periodNumber1 晚于 periodNumber2
     */
    public static int comparePeriod(String periodNumber1,String periodNumber2){
        // Equal strings return 0 before any parsing. An empty first code counts as earlier, and an
        // empty second code as later.
        if (StringUtils.equals(periodNumber1 ,periodNumber2)){
            return 0;
        }
        if (StringUtils.isEmpty(periodNumber1)){
            return -1;
        }
        if (StringUtils.isEmpty(periodNumber2)){
            return 1;
        }
        try {
            // Both codes are parsed in dot format. Each quarter maps to the 15th of its last
            // month, so FY2021.Q1 (March 15) comes after FY2021.M3 (March 1) and before FY2021.M4.
            // Any failure, including an unrecognized code that yields a null date, is rethrown as
            // a business exception with a localized message.
            Date date1 = periodNumberToDate(periodNumber1);
            Date date2 = periodNumberToDate(periodNumber2);
            return date1.compareTo(date2);   // 比较日期
        }catch (Exception e){
            throw new KDBizException (ResManager.loadResFormat("期间编码不正确","DimensionRelationUtils1","epm-eb-common",new Object[0]));
        }
    }


    /**
     * Orders the codes by plain string comparison, so "FY2021.M10" sorts before "FY2021.M2". A
     * null argument raises a business exception.
     */
    public static int compareTo(String bgPeriodNumber1, String bgPeriodNumber2) {
        if (bgPeriodNumber1 != null && bgPeriodNumber2 != null) {
            int compare;
            if (bgPeriodNumber1.equals(bgPeriodNumber2)) {
                compare = 0;
            } else {
                compare = bgPeriodNumber1.compareTo(bgPeriodNumber2);
            }
            return compare;
        } else {
            throw new KDBizException("bgPeriodNumber is not null.");
        }
    }

    /**
     * 比较预算期间的长度与类型
     *
     * @param bgPeriodNumber1
     * @param bgPeriodNumber2
     * @return
     */
    public static boolean compareType(String bgPeriodNumber1, String bgPeriodNumber2) {
        if (StringUtils.isEmpty(bgPeriodNumber1) || StringUtils.isEmpty(bgPeriodNumber2)) {
            return false;
        }
        // Codes with different numbers of dot segments never match.
        String[] tmpStr1 = bgPeriodNumber1.split("\\.");
        String[] tmpStr2 = bgPeriodNumber2.split("\\.");
        if (tmpStr1.length != tmpStr2.length) {
            return false;
        }

        boolean re = true;

        if (tmpStr1.length > 1) {
            char[] bytes1 = tmpStr1[1].toCharArray();
            char[] bytes2 = tmpStr2[1].toCharArray();
            // Only the first two characters of the period segment are checked. Two letters must be
            // equal, a letter against a non-letter is a mismatch, and two non-letters pass. So
            // "Q1" vs "Q4" and "M1" vs "M12" match, while "Q1" vs "M1" does not.
            for (int i = 0; i < 2 && re; i++) {
                boolean isChar1 = Character.isLetter(bytes1[i]);
                boolean isChar2 = Character.isLetter(bytes2[i]);
                if (isChar1 && isChar2) {
                    re = (bytes1[i] == bytes2[i]);
                } else if (isChar1 ^ isChar2) {
                    re = false;
                }
            }
        } else if (tmpStr1.length > 0) {
            // With no dot, the first two characters must match exactly; for example, "FY2021" and
            // "FY2022" match on "FY".
            char[] bytes1 = tmpStr1[0].toCharArray();
            char[] bytes2 = tmpStr2[0].toCharArray();
            for (int i = 0; i < 2 && re; i++) {
                re = (bytes1[i] == bytes2[i]);
            }
        }
        return re;
    }

    /**
     * 预算期间转换为日期，月度转换为每月1号
     * @param number
     * @return
     */
    public static Date periodNumberToDate(String number){
        // Uses the dot format.
        return periodNumberToDate(number, false);
    }

    public static Date periodNumberToDate(String number,boolean isEb){

        Date date=null;

        String format="yyyy-MM-dd";
        try{
            // isEb selects underscore parsing. A code neither parser accepts returns null instead
            // of throwing.
            PeriodType periodType = isEb?parseEb(number):parse(number);
            if(periodType==null)
                return null;

            int year=periodType.getYear();

            // A year maps to December 31. Half years map to June 30 and December 30, quarters to
            // the 15th of their last month, and months to the 1st. Within one year, a year code
            // therefore sorts after all its half years, quarters and months.
            if(periodType.getType()==1){ // 年

                String dateStr=year+"-12-31";
                date=DateUtils.parseDate(dateStr, new String[]{format});

            }else if(periodType.getType()==2 && periodType.getPeriod()==1){ //半年
                String dateStr=year+"-06-30";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==2 && periodType.getPeriod()==2){
                String dateStr=year+"-12-30";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==3 && periodType.getPeriod()==1){ //季 1
                String dateStr=year+"-03-15";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==3 && periodType.getPeriod()==2){ //季 2
                String dateStr=year+"-06-15";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==3 && periodType.getPeriod()==3){ //季 3
                String dateStr=year+"-09-15";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==3 && periodType.getPeriod()==4){ //季 4
                String dateStr=year+"-12-15";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }else if(periodType.getType()==4){ //月
                // The month is not zero-padded, e.g. "2021-5-01". DateUtils.parseDate parses
                // leniently with the yyyy-MM-dd pattern, which accepts the single digit.
                String dateStr=year+"-"+periodType.getPeriod()+"-01";
                date=DateUtils.parseDate(dateStr, new String[]{format});
            }
        }catch(Exception e){
            // Checked parse exceptions are wrapped in an unchecked exception.
            throw new RuntimeException(e);
        }
       return date;
    }

    /**
     * Immutable holder for a parsed period. The constructor is package-private, so code outside
     * this package creates instances through of.
     */
    public static class PeriodType{

        private int type;   // 类型 1 年度 2半年度 3季度 4月度

        private int year;        // 年度

        /**
         * Half-year, quarter or month number; 0 for a year code.
         */
        private int period;      // 半年度、季、月

        PeriodType(int type,int year,int period){
            this.type=type;
            this.year=year;
            this.period=period;
        }

        public int getType() {
            return type;
        }
        public int getYear() {
            return year;
        }
        public int getPeriod() {
            return period;
        }

        public static PeriodType of(int type,int year,int period){
            return new PeriodType(type, year, period);
        }
    }


}
