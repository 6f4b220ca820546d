/*
 * Defines the budget control setting types, each with a localized display name, a code string and
 * an integer index that callers use as the stored value. Lookups by index (valueOf,
 * getNameByValue) scan all constants, because indices do not follow declaration order.
 * validateRelation checks a control type index against the list of period classification values it
 * allows. The allowed pairs live in a static map that is filled on first use, and the names of
 * those classifications come from BgControlPeriodTypeEnum.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;

public enum BgControlSettingTypeEnum {

    /**
     * Indices are assigned out of declaration order (HALFYEAR is 12 while YEAR is 3), and no
     * constant uses 14, so use getIndex rather than ordinal().
     */
    MONTH(getMONTH(), "MONTH", 1),
    QUARTER(getQUARTER(), "QUARTER", 2),
    HALFYEAR(getHALFYEAR(), "HALFYEAR", 12),
    YEAR(getYEAR(), "YEAR", 3),
    MONTH_ADDUP(getMONTH_ADDUP(), "MONTH_ADDUP", 4),
    QUARTER_ADDUP(getQUARTER_ADDUP(), "QUARTER_ADDUP", 5),
    HALFYEAR_ADDUP(getHALFYEAR_ADDUP(), "HALFYEAR_ADDUP", 13),
    MONTH_HALFYEAR_ADDUP(getMONTH_HALFYEAR_ADDUP(), "MONTH_HALFYEAR_ADDUP", 6),
    QUARTER_HALFYEAR_ADDUP(getQUARTER_HALFYEAR_ADDUP(), "QUARTER_HALFYEAR_ADDUP", 7),
    MONTH_QUARTER_ADDUP(getMONTH_QUARTER_ADDUP(), "MONTH_QUARTER_ADDUP", 8),
    YEAR_MODEL_ADDIP(getYEAR_MODEL_ADDIP(), "YEAR_MODEL_ADDIP", 9),
    QUARTER_MODEL_ADDUP(getQUARTER_MODEL_ADDUP(), "QUARTER_MODEL_ADDUP", 10),
    MONTH_MODEL_ADDUP(getMONTH_MODEL_ADDUP(), "MONTH_MODEL_ADDUP", 11),
    MONTH_BY_YEAR_CURR_GROSS(getMONTH_BY_YEAR_CURR_GROSS(), "MONTH_BY_YEAR_CURR_GROSS", 15),
    QUARTER_BY_YEAR_CURR_GROSS(getQUARTER_BY_YEAR_CURR_GROSS(), "MONTH_BY_YEAR_CURR_GROSS", 16),
    HALFYEAR_BY_YEAR_CURR_GROSS(getHALFYEAR_BY_YEAR_CURR_GROSS(), "MONTH_BY_YEAR_CURR_GROSS", 17);


    /**
     * The bridge holds the default text, resource key and resource group, and turns them into a
     * localized string only when getName is called.
     */
    private MultiLangEnumBridge name = null;
    private String number = null;
    private int index = 0;
    /**
     * Keys are control type indices and values are BgControlPeriodTypeEnum values; it stays empty
     * until getRelationMap first runs.
     */
    private final static Map<Integer, List<Integer>> relationMap = Maps.newHashMap();

    BgControlSettingTypeEnum(MultiLangEnumBridge name, String number, int index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }

    private static MultiLangEnumBridge getMONTH() {
        return new MultiLangEnumBridge("按月控制", "BgControlSettingTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER() {
        return new MultiLangEnumBridge("按季控制", "BgControlSettingTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR() {
        return new MultiLangEnumBridge("按半年控制", "BgControlSettingTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR() {
        return new MultiLangEnumBridge("年度总量", "BgControlSettingTypeEnum_17", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_ADDUP() {
        return new MultiLangEnumBridge("按月累计（年度）", "BgControlSettingTypeEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_ADDUP() {
        return new MultiLangEnumBridge("按季累计", "BgControlSettingTypeEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("按半年累计", "BgControlSettingTypeEnum_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_HALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("按月累计（半年）", "BgControlSettingTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_HALFYEAR_ADDUP() {
        return new MultiLangEnumBridge("半年内季累计", "BgControlSettingTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_QUARTER_ADDUP() {
        return new MultiLangEnumBridge("按月累计（季度）", "BgControlSettingTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getYEAR_MODEL_ADDIP() {
        return new MultiLangEnumBridge("体系内年累计", "BgControlSettingTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_MODEL_ADDUP() {
        return new MultiLangEnumBridge("体系内季累计", "BgControlSettingTypeEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_MODEL_ADDUP() {
        return new MultiLangEnumBridge("体系内月累计", "BgControlSettingTypeEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMONTH_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按月总量到当前", "BgControlSettingTypeEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQUARTER_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按季度总量到当前", "BgControlSettingTypeEnum_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getHALFYEAR_BY_YEAR_CURR_GROSS() {
        return new MultiLangEnumBridge("当前年按半年总量到当前", "BgControlSettingTypeEnum_18", "epm-eb-common");
    }

    //获取名称
    public String getName() {
        // The text is loaded again on each call, so the result follows the current language
        // setting.
        return this.name.loadKDString();
    }

    //获取编码
    public String getNumber() {
        return this.number;
    }

    //获取索引
    public int getIndex() {
        return this.index;
    }

    /**
     * Overloads the built-in valueOf(String) to look a constant up by index. It returns null when
     * nothing matches, for example valueOf(14).
     */
    public static BgControlSettingTypeEnum valueOf(int value) {
        BgControlSettingTypeEnum[] bgControlSettingTypeEnums = BgControlSettingTypeEnum.values();
        Optional<BgControlSettingTypeEnum> optional = Arrays.stream(bgControlSettingTypeEnums)
                .filter(bgControlSettingTypeEnum -> bgControlSettingTypeEnum.getIndex() == value)
                .findFirst();
        if (optional.isPresent())
            return optional.get();
        else
            return null;
    }

    /**
     * Returns an empty string rather than null for an unknown index, so the result can go straight
     * into a message.
     */
    public static String getNameByValue(int value) {
        BgControlSettingTypeEnum[] bgControlSettingTypeEnums = BgControlSettingTypeEnum.values();
        for (BgControlSettingTypeEnum bgControlSettingTypeEnum : bgControlSettingTypeEnums)
            if (bgControlSettingTypeEnum.getIndex() == value) {
                return bgControlSettingTypeEnum.getName();
            }
        return "";
    }

    /**
     * 得到两类枚举的关系
     * 这里的对应关系中的value是索引
     */
    private static Map<Integer, List<Integer>> getRelationMap() {
        // Fills the map only while it is empty, so later calls reuse the same entries.
        if (relationMap.size() < 1) {
            // Keys 1 to 5 are MONTH, QUARTER, YEAR, MONTH_ADDUP and QUARTER_ADDUP. A key's list
            // holds the period classifications that control type may use, such as QUARTER (2)
            // allowing 1 or 2.
            relationMap.put(1, Lists.newArrayList(1));
            relationMap.put(2, Lists.newArrayList(1, 2));
            relationMap.put(3, Lists.newArrayList(1, 2, 3));
            relationMap.put(4, Lists.newArrayList(1));
            relationMap.put(5, Lists.newArrayList(1, 2));
        }
        return relationMap;
    }

    /**
     * Returns an empty string when the pair is allowed, and a localized error message naming the
     * allowed classifications otherwise.
     */
    public static String validateRelation(int controlTypeValue, int periodClassifyValue) {

        List<Integer> periodClassifyList = getRelationMap().get(controlTypeValue);

        // A control type with no entry, such as HALFYEAR (12), is not restricted and passes. A
        // listed type fails only when the period value is absent from its list.
        if (!CollectionUtils.isEmpty(periodClassifyList) && !periodClassifyList.contains(periodClassifyValue)) {
            String controlTypeName = getNameByValue(controlTypeValue);
            StringBuilder periodClassifyName = new StringBuilder();
            // Joins each allowed classification name with a comma. For QUARTER (2) with period 3,
            // the list [1, 2] gives "name1,name2," before the trailing comma is trimmed.
            for (Integer classifyId : periodClassifyList) {
                periodClassifyName.append(BgControlPeriodTypeEnum.getNameByValue(classifyId)).append(',');
            }
            // Trims the trailing comma added by the loop; the length check guards against deleting
            // from an empty builder.
            if (periodClassifyName.length() > 0) {
                periodClassifyName.deleteCharAt(periodClassifyName.length() - 1);
            }
            return ResManager.loadResFormat("控制方式：'%1',只能选择的区间明细分类为：'%2'", "BgControlSettingTypeEnum_13", "epm-eb-common", controlTypeName, periodClassifyName);
        }
        return "";
    }

    /**
     * Compares the code string, not the index, against the three month-based cumulative types; a
     * null or unknown code gives false.
     */
    public static Boolean isMonthAddUp(String controlType) {
        return Lists.newArrayList(MONTH_ADDUP.getNumber(), MONTH_HALFYEAR_ADDUP.getNumber(), MONTH_QUARTER_ADDUP.getNumber())
                .contains(controlType);
    }


}
