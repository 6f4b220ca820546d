/*
 * Pairs each data format kind with an index string and the key of the precision setting it refers
 * to. NUMBER is "1" with "digit_number" and RATE is "2" with "digit_rate".
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum DataFormatTypeEnum {
    NUMBER("1", "digit_number"), //普通数值
    RATE("2", "digit_rate");     //比率数值


    /**
     * 枚举类型的索引
     */
    private String index = null;

    /**
     * 关联精度key
     */
    private String referDigitKey = null;

    DataFormatTypeEnum(String index, String referDigitKey) {
        this.index = index;
        this.referDigitKey = referDigitKey;

    }

    /**
     * @return the index
     */
    public String getIndex() {
        return index;
    }

    /**
     * @return the refer digit key
     */
    public String getReferDigitKey() {
        return referDigitKey;
    }

    public static DataFormatTypeEnum getDataFormatTypeEnumByIndex(String index) {
        for(DataFormatTypeEnum dataFormatTypeEnum : DataFormatTypeEnum.values()) {
            // Calls equals on the constant's index, so a null argument matches nothing and reaches
            // the throw rather than a NullPointerException.
            if(dataFormatTypeEnum.getIndex().equals(index)) {
                return dataFormatTypeEnum;
            }
        }
        // The unknown index fills the %1 placeholder; for example "3" produces the "错误的数据类型"
        // message containing 3.
        throw new KDBizException(ResManager.loadResFormat("错误的数据类型:%1", "DataFormatTypeEnum_0", "epm-eb-common", index));
    }
}
