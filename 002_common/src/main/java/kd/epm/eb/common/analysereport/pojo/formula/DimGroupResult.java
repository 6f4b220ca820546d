/*
 * Holds one evaluated value of a dimension group and turns it into display text or into a rounded
 * number for further calculation. The Object constructor marks the value as non-numeric and stores
 * it as rowResult. The four-argument constructor keeps numberType true and stores a BigDecimal
 * together with its DimGroupDataFormat. Both derived getters branch on whether the format is a
 * rate, and both are excluded from fastjson, so only the stored fields travel in JSON.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;

public class DimGroupResult {

    /**
     * 是否是数值类型
     */
    private boolean numberType = true;
    /**
     * 非数值类型时，计算结果对象
     */
    private Object rowResult;

    /**
     * 计算结果，包括负号、小数点等
     */
    private BigDecimal result = BigDecimal.ZERO;

    /**
     * 所属维度有单位
     */
    private boolean hasUnit = false;

    /**
     * 维度所属类型
     */
    private DimGroupTypeEnum dimGroupType;

    /**
     * 当前维度分组的格式
     */
    private DimGroupDataFormat dimGroupDataFormat;

    /**
     * 是否需要调整 比率计算精度小数位数
     */
    private boolean needChangeRateDigit = false;

    @JSONField(serialize = false,deserialize = false)
    public String getShowResult(){

        // A non-numeric value whose rowResult is null falls through and returns this empty string.
        String showResult="";
        if(!numberType){
            if(rowResult instanceof Date){
                Date date=(Date)rowResult;
                // A new SimpleDateFormat is built on each call and formats in the JVM default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                showResult= sdf.format(date);
            }else if(rowResult!=null){
                showResult=rowResult.toString();
            }
        }else{

            // A numeric result needs a format here. One built with the no-argument constructor has
            // none until setDimGroupDataFormat is called.
            DimGroupDataFormat dimGroupDataFormat = getDimGroupDataFormat();

            if(DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()){
                //输出比率 乘以100
                BigDecimal multiply = result.multiply(BigDecimal.TEN.pow(2));
                // Example: result 0.12345 with digit 2 becomes 12.345, then 12.35 with HALF_UP,
                // and is shown as "12.35%".
                multiply = multiply.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                showResult= multiply+"%";
            }else{
                // unit is a power of ten to divide by, and the quotient is rounded to digit places
                // here. Example: 1234567 with unit 3 and digit 1 gives 1234.6. With unit 0 the
                // divisor is 1.
                BigDecimal divide = result.divide(BigDecimal.TEN.pow(dimGroupDataFormat.getUnit()),
                        dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
                // The pattern adds thousands separators and exactly digit zero places, so the
                // already-rounded value prints without a second rounding. Digit 0 gives "#,##0"
                // with no decimal point, and the example above prints "1,234.6".
                StringBuilder formatStr = new StringBuilder("#,##0");
                if (dimGroupDataFormat.getDigit() > 0) {
                    formatStr.append('.');
                    for (int i = 0; i < dimGroupDataFormat.getDigit(); i++) {
                        formatStr.append('0');
                    }
                }
                showResult = new DecimalFormat(formatStr.toString()).format(divide);
            }
        }
        return showResult;
    }

    /**
     * 获取参与计算的结果（比率结果的小数位等于 精度+2）
     */
    @JSONField(serialize = false,deserialize = false)
    public BigDecimal getToCalculateResult(){

        DimGroupDataFormat dimGroupDataFormat = getDimGroupDataFormat();
        BigDecimal toCalculateResult;
        if(DataFormatTypeEnum.RATE == dimGroupDataFormat.getDataFormat()){
            // A rate keeps two extra places because the display multiplies it by 100. Example:
            // 0.123456 with digit 2 keeps scale 4 as 0.1235, which displays as 12.35%.
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit() + 2, RoundingMode.HALF_UP);
        }else{
            toCalculateResult = result.setScale(dimGroupDataFormat.getDigit(), RoundingMode.HALF_UP);
        }
        return toCalculateResult;
    }

    public DimGroupResult(Object rowResult){
        super();
        // result stays BigDecimal.ZERO and no format is set, so only the non-numeric paths of
        // getShowResult and toString apply.
        this.numberType=false;
        this.rowResult=rowResult;
    }

    public DimGroupResult(BigDecimal result, Boolean hasUnit, DimGroupTypeEnum dimGroupType,DimGroupDataFormat dimGroupDataFormat){
        super();
        this.result = result;
        this.hasUnit = hasUnit;
        this.dimGroupType = dimGroupType;
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    public DimGroupResult(){
        super();
    }

    public boolean isNumberType() {
        return numberType;
    }

    public void setNumberType(boolean numberType) {
        this.numberType = numberType;
    }

    public Object getRowResult() {
        return rowResult;
    }

    public void setRowResult(Object rowResult) {
        this.rowResult = rowResult;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public boolean isHasUnit() {
        return hasUnit;
    }

    public void setHasUnit(boolean hasUnit) {
        this.hasUnit = hasUnit;
    }

    public DimGroupTypeEnum getDimGroupType() {
        return dimGroupType;
    }

    public void setDimGroupType(DimGroupTypeEnum dimGroupType) {
        this.dimGroupType = dimGroupType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

    public boolean isNeedChangeRateDigit() {
        return needChangeRateDigit;
    }

    public void setNeedChangeRateDigit(boolean needChangeRateDigit) {
        this.needChangeRateDigit = needChangeRateDigit;
    }

    @Override
    public String toString() {
        // The numeric form guards the enum and the format against null. The non-numeric form
        // prints only rowResult.
        if(numberType) {
            return "DimGroupResult{" +
                    "result=" + result +
                    ", hasUnit=" + hasUnit +
                    ", dimGroupType=" + (dimGroupType != null ? dimGroupType.getName() : "") +
                    ", dimGroupDataFormat=" + (dimGroupDataFormat != null ? dimGroupDataFormat.toString() : "") +
                    ", needChangeRateDigit=" + needChangeRateDigit +
                    '}';
        }
        return "DimGroupResult{" +
                "rowResult=" + rowResult +
                '}';
    }
}
