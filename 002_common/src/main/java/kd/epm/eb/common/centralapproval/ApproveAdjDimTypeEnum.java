/*
 * Classifies dimensions for adjustment approval flows and builds the level choices and display
 * text for their member ranges. getTypeByDimNumber uses isAdjDim to sort a dimension number into
 * one of three results: TYPE_TWO for the entity dimension, TYPE_ONE for the account dimension or
 * any non-system dimension, and null for the other system dimensions. getLevelsByDimNumber turns
 * that type into a code-to-label map, using TypeOneLevelEnum for TYPE_ONE and TypeTwoLevelEnum for
 * TYPE_TWO. getDimMemberRange reads an ApproveAdjMemberRangeDto and renders its stored range as
 * text. It decodes the stored level through the nested enums' getLevelByValue methods.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.epm.eb.common.centralapproval.entity.ApproveAdjMemberRangeDto;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整审批流程维度类型
 *
 */
public enum ApproveAdjDimTypeEnum {
    /**
     * value is the stored code that getTypeByValue reads back; code is empty for both constants.
     */
    TYPE_ONE(getTypeOneDesc(), "", "1"),// 科目，自定义维度
    TYPE_TWO(getTypeTwoDesc(), "", "2"),// 组织
    ;

    private final MultiLangEnumBridge desc;
    private final String code;
    private final String value;

    public String getDesc() {
        // The label is loaded from the bridge on each call rather than cached in the constant.
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    ApproveAdjDimTypeEnum(MultiLangEnumBridge desc, String code, String value) {
        this.desc = desc;
        this.code = code;
        this.value = value;
    }

    private static MultiLangEnumBridge getTypeOneDesc() {
        return new MultiLangEnumBridge("科目或者自定义维度", "ApproveAdjDimTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTypeTwoDesc() {
        return new MultiLangEnumBridge("组织维度"
                , "ApproveAdjDimTypeEnum_1", "epm-eb-common");
    }

    /**
     * 根据维度换取审批流程维度类型
     */
    public static ApproveAdjDimTypeEnum getTypeByDimNumber(String dimNumber) {
        //维度没有设置是调整维度
        if (!isAdjDim(dimNumber)) {
            // Other system dimensions yield null, so getLevelsByDimNumber then returns an empty
            // map for them.
            return null;
        }

        // Entity and Account are the two system dimensions that isAdjDim lets through, and each
        // gets its own type here.
        if (StringUtils.equals(dimNumber, SysDimensionEnum.Entity.getNumber())) {
            //组织
            return TYPE_TWO;
        } else if (StringUtils.equals(dimNumber, SysDimensionEnum.Account.getNumber())) {
            //科目
            return TYPE_ONE;
        } else {
            // A number that isAdjDim accepted and that is neither Entity nor Account matches no
            // SysDimensionEnum number, so this scan leaves flag false and the result is TYPE_ONE,
            // as for a custom dimension.
            boolean flag = false;
            //其他系统维度
            for (SysDimensionEnum value : SysDimensionEnum.values()) {
                if (StringUtils.equals(dimNumber, value.getNumber())) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                //自定义维度
                return TYPE_ONE;
            }
            return null;
        }
    }

    /**
     * 根据同名枚举value换取审批流程维度类型
     */
    public static ApproveAdjDimTypeEnum getTypeByValue(String value) {
        // Linear scan over both constants; a value matching neither "1" nor "2" returns null.
        for (ApproveAdjDimTypeEnum approveAdjDimTypeEnum : ApproveAdjDimTypeEnum.values()) {
            if (StringUtils.equals(value, approveAdjDimTypeEnum.getValue())) {
                return approveAdjDimTypeEnum;
            }
        }
        return null;
    }

    /**
     * 判断维度是否设置是调整维度
     *
     * @param dimNumber 维度标识
     * @return true=调整维度/设置了调整维度  false=没有设置或者不是调整维度
     */
    public static boolean isAdjDim(String dimNumber) {
        // Account and Entity are the only system dimensions accepted; the list is rebuilt from the
        // static array on each call.
        List<String> list = Arrays.asList(isAdjSysDims);
        if (list.contains(dimNumber)) {
            return true;
        }

        //非系统维度属于调整维度可以设置
        for (SysDimensionEnum value : SysDimensionEnum.values()) {
            if (StringUtils.equals(dimNumber, value.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 系统维度中属于调整维度的维度
     */
    private static final String[] isAdjSysDims = {
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Entity.getNumber()
    };

    public static Map<String, String> getLevelsByDimNumber(String dimNumber, Set<Integer> levels) {
        Map<String, String> result = new HashMap<>(16);
        ApproveAdjDimTypeEnum typeByDimNumber = getTypeByDimNumber(dimNumber);
        if (typeByDimNumber == null) {
            // Non-adjustable dimensions give an empty map, not null.
            return result;
        }

        switch (typeByDimNumber) {
            // The levels argument is used only in this branch; the TYPE_TWO branch ignores it.
            case TYPE_ONE:
                //成员和层级
                result = getTypeOneLevels(levels);
                break;
            case TYPE_TWO:
                //层级
                TypeTwoLevelEnum[] values = TypeTwoLevelEnum.values();
                // All four organization choices are offered, keyed by their values "1" to "4"; the
                // HashMap keeps no order.
                for (TypeTwoLevelEnum value : values) {
                    String desc = value.getDesc();
                    String code = value.getValue();
                    result.put(code, desc);
                }
                break;
            default:
                break;
        }
        return result;
    }


    public static Map<String, String> getTypeOneLevels(Set<Integer> levels) {
        Map<String, String> result = new HashMap<>(16);
        // A null or empty set yields an empty map.
        if (CollectionUtils.isEmpty(levels)) {
            return result;
        }
        // Copying into a list fixes the set's iteration order, so the last element can be found by
        // index.
        List<Integer> levelList = new ArrayList<>(levels);
        if (CollectionUtils.isNotEmpty(levelList)) {
            for (int i = 0; i < levelList.size(); i++) {
                String level = levelList.get(i)+"";
                String levelValue = level + TypeOneLevelEnum.COMMON.getValueSuffix();
                // The last element is not offered as a numbered level; its slot becomes the
                // SPECIAL entry keyed "-1". For example, if the set iterates as 1, 2, 3, the keys
                // are "1" and "2" with COMMON-suffixed labels, plus "-1". A one-element set gives
                // only "-1".
                if(i == levelList.size()-1){
                    //仅明细成员放在最后一个
                    levelValue = TypeOneLevelEnum.SPECIAL.getDesc();
                    level = TypeOneLevelEnum.SPECIAL.getValue();
                }
                result.put(level, levelValue);
            }
        }
        return result;
    }


    /**
     * 审批流程科目或者自定义维度获取层级
     */
    public enum TypeOneLevelEnum {
        /**
         * COMMON has an empty value and stands for any positive level number; SPECIAL is stored as
         * "-1", and its suffix bridge is built with the no-argument constructor.
         */
        COMMON(getCommonDesc(), "", getCommonValueSuffix()),
        SPECIAL(getSpecialDesc(), "-1", new MultiLangEnumBridge());

        private final MultiLangEnumBridge desc;
        private final String value;
        private final MultiLangEnumBridge valueSuffix;

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc.loadKDString();
        }

        public String getValueSuffix() {
            return valueSuffix.loadKDString();
        }

        TypeOneLevelEnum(MultiLangEnumBridge desc, String value, MultiLangEnumBridge valueSuffix) {
            this.desc = desc;
            this.value = value;
            this.valueSuffix = valueSuffix;
        }

        private static MultiLangEnumBridge getCommonValueSuffix() {
            return new MultiLangEnumBridge("级", "ApproveAdjDimTypeEnum_09", "epm-eb-common");
        }

        private static MultiLangEnumBridge getCommonDesc() {
            return new MultiLangEnumBridge("级成员至明细成员",
                    "ApproveAdjDimTypeEnum_08", "epm-eb-common");
        }

        private static MultiLangEnumBridge getSpecialDesc() {
            return new MultiLangEnumBridge("仅明细成员", "ApproveAdjDimTypeEnum_07", "epm-eb-common");
        }

        public static TypeOneLevelEnum getLevelByValue(String value) {
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            // Matches strings of decimal digits with at least one nonzero digit, such as "3" or
            // "10", but not "0" or "-2".
            Pattern compile = Pattern.compile("^[0-9]*[1-9][0-9]*$");
            // Each pass repeats the same two checks, so the first pass decides the result: "-1"
            // gives SPECIAL, and a matching number gives COMMON because it is the first constant.
            // Any other value fails both passes and returns null.
            for (TypeOneLevelEnum typeOneLevelEnum : TypeOneLevelEnum.values()) {
                if (StringUtils.equals(SPECIAL.getValue(), value)) {
                    return SPECIAL;
                }
                boolean matches = compile.matcher(value).matches();
                if (matches) {
                    return typeOneLevelEnum;
                }
            }
            return null;
        }
    }

    /**
     * 审批流程组织维度类型
     */
    public enum TypeTwoLevelEnum {
        /**
         * isDefault is true only for FOUR.
         */
        ONE(getOneDesc(), false, "1"),
        TWO(getTwoDesc(), false, "2"),
        THREE(getThreeDesc(), false, "3"),
        FOUR(getFourDesc(), true, "4"),
        ;

        private final MultiLangEnumBridge desc;
        private final boolean isDefault;
        private final String value;

        public String getDesc() {
            return desc.loadKDString();
        }

        public String getValue() {
            return value;
        }

        public boolean isDefault() {
            return isDefault;
        }

        TypeTwoLevelEnum(MultiLangEnumBridge desc, boolean isDefault, String value) {
            this.desc = desc;
            this.value = value;
            this.isDefault = isDefault;
        }

        public static TypeTwoLevelEnum getLevelByValue(String value) {
            for (TypeTwoLevelEnum typeTwoLevelEnum : TypeTwoLevelEnum.values()) {
                // No constant has a null value, so a null argument matches nothing and the method
                // returns null.
                if (typeTwoLevelEnum.getValue().equals(value)) {
                    return typeTwoLevelEnum;
                }
            }
            return null;
        }

        private static MultiLangEnumBridge getOneDesc() {
            return new MultiLangEnumBridge("直接下级", "ApproveAdjDimTypeEnum_06", "epm-eb-common");
        }

        private static MultiLangEnumBridge getTwoDesc() {
            return new MultiLangEnumBridge("间接下级", "ApproveAdjDimTypeEnum_05", "epm-eb-common");
        }

        private static MultiLangEnumBridge getThreeDesc() {
            return new MultiLangEnumBridge("仅自己", "ApproveAdjDimTypeEnum_04", "epm-eb-common");
        }

        private static MultiLangEnumBridge getFourDesc() {
            return new MultiLangEnumBridge("仅明细成员", "ApproveAdjDimTypeEnum_03", "epm-eb-common");
        }
    }

    /**
     * 审批流程成员范围类型
     */
    public enum RangeTypeEnum {
        /**
         * RANGE_MEMBER is the only default range type.
         */
        RANGE_LEVEL(getRangeLevelDesc(), false, "1"),
        RANGE_MEMBER(getRangeMemberDesc(), true, "2"),
        ;

        public String getDesc() {
            return desc.loadKDString();
        }

        private final MultiLangEnumBridge desc;

        public boolean isDefault() {
            return isDefault;
        }

        public String getValue() {
            return value;
        }


        private final boolean isDefault;
        private final String value;

        RangeTypeEnum(MultiLangEnumBridge desc, boolean isDefault, String value) {
            this.desc = desc;
            this.value = value;
            this.isDefault = isDefault;
        }

        private static MultiLangEnumBridge getRangeLevelDesc() {
            return new MultiLangEnumBridge("指定层级", "ApproveAdjDimTypeEnum_02", "epm-eb-common");
        }

        private static MultiLangEnumBridge getRangeMemberDesc() {
            return new MultiLangEnumBridge("指定成员",
                    "ApproveAdjDimTypeEnum_01", "epm-eb-common");
        }


        public static RangeTypeEnum getTypeByValue(String value) {
            for (RangeTypeEnum rangeTypeEnum : RangeTypeEnum.values()) {
                if (StringUtils.equals(value, rangeTypeEnum.getValue())) {
                    return rangeTypeEnum;
                }
            }
            return null;
        }
    }

    /**
     * 根据成员范围类型、维度类型、维度层级获取成员名称
     */
    public static String getDimMemberRange(ApproveAdjMemberRangeDto memberRange,
                                           boolean isImportScheme) {
        //非调整维度code=返回空 如系统维度
        String dimMemRangeValue = "";
        // The result stays empty in four cases: the range type is neither level nor member, the
        // level cannot be decoded, no organization has a display name, or a member range has no
        // members.
        RangeTypeEnum rangeType = memberRange.getRangeType();
        ApproveAdjDimTypeEnum dimType = memberRange.getDimType();
        List<Map<String, String>> members = memberRange.getMembers();
        String dimmemlevel = memberRange.getDimMemLevel();
        if (rangeType == RangeTypeEnum.RANGE_LEVEL) {
            //指定层级
            if (TYPE_ONE == dimType) {
                //科目和自定义维度
                //dimmemlevel = 1-x,-1
                TypeOneLevelEnum levelByValue = TypeOneLevelEnum.getLevelByValue(dimmemlevel);
                // For COMMON the stored number is put before the label. Level "2" gives "2" plus
                // the COMMON description, or, for an import scheme, the dimension name, "_", "2"
                // and the COMMON suffix.
                if (levelByValue != null) {
                    if (levelByValue == TypeOneLevelEnum.SPECIAL) {
                        //特殊，仅明细成员
                        dimMemRangeValue = levelByValue.getDesc();
                        // Import schemes put the dimension name and an underscore before the
                        // label.
                        if (isImportScheme) {
                            dimMemRangeValue =memberRange. getDimName()+"_" + levelByValue.getDesc();
                        }
                    } else {
                        //普通 x级成员至明细成员
                        dimMemRangeValue = dimmemlevel + levelByValue.getDesc();
                        if (isImportScheme) {
                            dimMemRangeValue = memberRange. getDimName()+"_"+dimmemlevel +levelByValue.getValueSuffix();
                        }
                    }
                }
            } else if (TYPE_TWO == dimType) {
                //组织
                //dimmemlevel = 1-4
                TypeTwoLevelEnum levelByValue = TypeTwoLevelEnum.getLevelByValue(dimmemlevel);
                if (levelByValue != null) {
                    // Organizations are tried in list order, and each display name is read under
                    // the key returned by getOrgReferenceField.
                    List<Map<String, String>> budgetEntityBaseEntityData = memberRange.getBudgetEntityBaseEntityData();
                    for (Map<String, String> map : budgetEntityBaseEntityData) {
                        String orgReferenceField = memberRange.getOrgReferenceField();
                        String displayName = map.get(orgReferenceField);

                        if (StringUtils.isEmpty(displayName)) {
                            continue;
                        }

                        // The text is the bill type name, a full-width colon, the organization
                        // name, an underscore and the level label; later organizations are
                        // ignored.
                        dimMemRangeValue = memberRange.getBillTypeName() + "：" + displayName +"_"+ levelByValue.getDesc();
                        //取到第一个有名称的组织即返回
                        return dimMemRangeValue;
                    }
                }
            }
        } else if (rangeType == RangeTypeEnum.RANGE_MEMBER && CollectionUtils.isNotEmpty(members)) {
            //指定成员
            List<String> names = new ArrayList<>(16);
            // Each member contributes its "name" entry; String.join writes a missing one as the
            // text "null".
            for (Map<String, String> member : members) {
                String name = member.get("name");
                names.add(name);
            }
            // Names are joined with ";" in member order, so two members A and B give "A;B".
            dimMemRangeValue = String.join (";",names);
        }
        return dimMemRangeValue;
    }
}
