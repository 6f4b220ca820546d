/*
 * Carries how one indicator value is displayed: number or rate, decimal digits and the
 * power-of-ten unit. A new instance defaults to a number with 2 digits and unit 0.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.DataFormatTypeEnum;

/**
 * Display format of an indicator value: number or rate, decimal digits, and unit (power of ten divided by).
 */
public class DimGroupDataFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataFormatTypeEnum dataFormat = DataFormatTypeEnum.NUMBER;
    private int digit = 2;
    private int unit;

    public DimGroupDataFormat() {
    }

    /**
     * The constructor repairs its input: a null format becomes NUMBER and a negative digit count
     * such as -1 becomes 0; the setters below do no such repair.
     */
    public DimGroupDataFormat(DataFormatTypeEnum dataFormat, int digit, int unit) {
        this.dataFormat = dataFormat == null ? DataFormatTypeEnum.NUMBER : dataFormat;
        this.digit = Math.max(digit, 0);
        this.unit = unit;
    }

    public DataFormatTypeEnum getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatTypeEnum dataFormat) {
        this.dataFormat = dataFormat;
    }

    public int getDigit() {
        return digit;
    }

    public void setDigit(int digit) {
        this.digit = digit;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "DimGroupDataFormat{dataFormat=" + dataFormat + ", digit=" + digit + ", unit=" + unit + '}';
    }
}
