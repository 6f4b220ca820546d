/*
 * Lists the report variable types (metric combination, dimension parameter, judge condition,
 * function), each with a code, a name bridge, a metadata key, a show page key and a sequence
 * number. getRefMemberType and getRefQuoteResource map each type to its member type and quote
 * resource. The setters change the shared enum constants for every caller.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

public enum VariableTypeEnum {
	
    /**
     * The seq values put Parameter at 1 and Combination at 2, so ordering by seq differs from
     * declaration order.
     */
    Combination("v_combination", getCombName(), "eb_dimcombinationentity", "eb_dimcombination_new", 2),//指标组合
    Parameter("v_parameter", getParamName(), "eb_dimensionparameter", "eb_dimensionparameter", 1),//维度参数
    Condition("v_condition", getCondName(), "eb_judgecondition", "eb_judgecondition", 3),//判断条件
    /**
     * Its name comes from getCondition, whose bridge holds the function text "函数".
     */
    Function("v_function", getCondition(), "eb_analyzereportfuntion", "eb_analyzereportfuntion", 4);//函数

    private String number;

    private MultiLangEnumBridge name;

    private String metadata;

    private String showPage;

    private Integer seq;

    VariableTypeEnum(String number,MultiLangEnumBridge name,String metadata,String showpage, Integer seq) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
        this.showPage = showpage;
        this.seq = seq;
    }
    
    /**
     *@description 通过指标类型编码获取指标类型枚举
     *@param  number
     *@return  指标类型枚举，未找到时返回null
     */
    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        for (VariableTypeEnum value : VariableTypeEnum.values()) {
            // Calls equals on each constant's code, so a null argument returns null instead of
            // throwing.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    public MemberTypeEnum getRefMemberType() {
        switch (this) {
            case Function:
                return MemberTypeEnum.RPTFUNCTION;
            case Condition:
                return MemberTypeEnum.JUDGECONDITION;
            case Combination:
                return MemberTypeEnum.DIMGROUP;
            case Parameter:
            // Parameter shares the default branch, so any constant not listed above also maps to
            // DIMENSIONPARAM.
            default:
                return MemberTypeEnum.DIMENSIONPARAM;
        }
    }

    public MemberQuoteResourceEnum getRefQuoteResource() {
        switch (this) {
            case Function:
                return MemberQuoteResourceEnum.RptFunction;
            case Condition:
                return MemberQuoteResourceEnum.JudgeCondition;
            case Combination:
                return MemberQuoteResourceEnum.DimGroup;
            case Parameter:
            // Same layout as getRefMemberType: Parameter and any unlisted constant map to
            // DIMENSIONPARAM.
            default:
                return MemberQuoteResourceEnum.DIMENSIONPARAM;
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public void setName(String name) {
        // The new bridge has empty key and project strings, and the change applies to this
        // constant everywhere.
        this.name = new MultiLangEnumBridge(name,"","");
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getShowPage() {
        return showPage;
    }

    public void setShowPage(String showPage) {
        this.showPage = showPage;
    }


    private static MultiLangEnumBridge getCondName() {
        return new MultiLangEnumBridge("判断条件","VariableTypeEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCombName() {
        return new MultiLangEnumBridge("指标","VariableTypeEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCondition() {
        return new MultiLangEnumBridge("函数","VariableTypeEnum_3","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getParamName() {
        return new MultiLangEnumBridge("参数","VariableTypeEnum_0","epm-eb-formplugin");
    }

	public void setSeq(Integer seq) {
		// Changes the sequence of the shared constant for all later readers of getSeq.
		this.seq = seq;
	}

	public Integer getSeq() {
		return seq;
	}

	
}
