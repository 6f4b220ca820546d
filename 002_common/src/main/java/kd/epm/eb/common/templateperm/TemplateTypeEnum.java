/*
 * Defines the two template categories, budget and apply, each pairing a localized description with
 * a string code, and looks a category up from its code.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 模板类别
 */
public enum TemplateTypeEnum {



    BUDGET(getBudget(),"0") ,    //预算模板

    APPLY(getApply(),"1");        //申报模板

    private final MultiLangEnumBridge desc;
    private final String code;


    TemplateTypeEnum(MultiLangEnumBridge desc, String code){
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }
    /**
     * Scans values() in declaration order and returns null when nothing matches. A null code also
     * gives null, because the constant's code is the receiver of equals.
     */
    public static TemplateTypeEnum getTemplateTypeEnumByCode(String code) {
        for(TemplateTypeEnum templateTypeEnum : TemplateTypeEnum.values()) {
            if(templateTypeEnum.getCode().equals(code)) {
                return templateTypeEnum;
            }
        }
        return null;
    }


    private static MultiLangEnumBridge getBudget(){//预算模板

        return new MultiLangEnumBridge( "预算模板","DimRelationScope_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getApply(){//申报模板

        return new MultiLangEnumBridge( "申报模板","TemplateTypeEnum_4", "epm-eb-common");
    }

}
