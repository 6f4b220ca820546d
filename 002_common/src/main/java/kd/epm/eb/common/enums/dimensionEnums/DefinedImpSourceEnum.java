/*
 * Describes the base-data sources a user-defined dimension can import members from. Each constant
 * carries a localized name, a string index, the source entity number and, where one exists, a
 * group entity and the group property linking members to it. getDefinedSourceEnum finds a source
 * from its stored index, and isOrgFilter tests an entity number against six of the sources.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DefinedImpSourceEnum {
    /**
     * Empty strings, not null, mark a missing group entity or group property, so callers test for
     * emptiness; only material, customer and supplier name the group property, while project and
     * assistant have a group entity but an empty property.
     */
    material(getMaterial(), "0","bd_material","bd_materialgroup","group"),
    bizpartner(getBizpartner(), "1","bd_bizpartner","",""),
    customer(getCustomer(), "2","bd_customer","bd_customergroup","group"),
    supplier(getSupplier(), "3","bd_supplier","bd_suppliergroup","group"),
    finorg(getFinorg(), "4","bd_finorginfo","",""),
    bebank(getBebank(), "5","bd_bebank","",""),
    settlementtype(getSettlementtype(), "6","bd_settlementtype","",""),
    country(getCountry(), "7","bd_country","",""),
    admindivision(getAdmindivision(), "8","bd_admindivision","",""),
    project(getProject(), "9","bd_project","bd_projectkind",""),
    assistant(getAssistant(), "10","bos_assistantdata_detail","bos_assistantdatagroup",""),
    ;

    private MultiLangEnumBridge name;
    private String index;
    private String entityNum;
    private String groupEntityNum;
    private String groupPropertiesNum;

    /**
     * The index is kept as a string ("0" to "10"), matching how getDefinedSourceEnum compares it.
     */
    private DefinedImpSourceEnum(MultiLangEnumBridge name, String index, String entityNum, String groupEntityNum,String groupPropertiesNum) {
        this.name = name;
        this.index = index;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
        this.groupPropertiesNum = groupPropertiesNum;
    }

    private static MultiLangEnumBridge getMaterial() {
        return new MultiLangEnumBridge( "物料", "DefinedImpSourceEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBizpartner() {
        return new MultiLangEnumBridge( "商务伙伴", "DefinedImpSourceEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCustomer() {
        return new MultiLangEnumBridge( "客户", "DefinedImpSourceEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSupplier() {
        return new MultiLangEnumBridge( "供应商", "DefinedImpSourceEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFinorg() {
        return new MultiLangEnumBridge( "金融机构", "DefinedImpSourceEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBebank() {
        return new MultiLangEnumBridge( "行名行号", "DefinedImpSourceEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSettlementtype() {
        return new MultiLangEnumBridge( "结算方式", "DefinedImpSourceEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCountry() {
        return new MultiLangEnumBridge( "国家", "DefinedImpSourceEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdmindivision() {
        return new MultiLangEnumBridge( "行政区划", "DefinedImpSourceEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getProject() {
        return new MultiLangEnumBridge( "项目", "DefinedImpSourceEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAssistant() {
        return new MultiLangEnumBridge( "辅助资料", "DefinedImpSourceEnum_10", "epm-eb-common");
    }


    /**
     * The name is loaded through the bridge on each call, not stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }
    public String getIndex() {
        return index;
    }
    /**
     * Returns the same field as getEntityNum.
     */
    public String getEntitytNum() {
        return entityNum;
    }
    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getGroupPropertiesNum() {
        return groupPropertiesNum;
    }

    /**
     * Matches on the index string and falls back to country when nothing matches, so "10" gives
     * assistant while "11" or a null index gives country instead of failing.
     */
    public static DefinedImpSourceEnum getDefinedSourceEnum(String index){
        for (DefinedImpSourceEnum disEnum : values()) {
            if(disEnum.getIndex().equals(index)){
                return disEnum;
            }
        }
        return country;
    }

    /**
     * Compares the entity number against six sources in turn; "bd_customer" returns true, while
     * "bd_bizpartner", "bd_country" or null return false because none of the six entity numbers
     * equals them.
     */
    public static boolean isOrgFilter(String source){
        // 物料   客户   供应商   金融机构  项目  辅助资料
       return    material.getEntityNum().equals(source) ||  customer.getEntityNum().equals(source) || supplier.getEntityNum().equals(source) ||
                 finorg.getEntityNum().equals(source) ||  project.getEntityNum().equals(source) || assistant.getEntityNum().equals(source);
    }
}
