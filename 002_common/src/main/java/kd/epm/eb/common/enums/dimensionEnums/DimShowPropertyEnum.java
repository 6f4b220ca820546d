/*
 * Maps each dimension member tree to the member properties it shows: the sign names a tree entity
 * such as epm_accountmembertree, and the list gives property keys. ALL uses the sign "all" and
 * lists every property that any other constant names. getEnumBySign resolves a sign to its
 * constant.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimShowPropertyEnum {
    /**
     * ALL's list also adds datatype, isinnerorg, modifydate, bizchangetype and bizeffdate, which
     * no tree-specific constant lists.
     */
    ALL("all",
            new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect","datatype","type","currency","isinnerorg","effdate","expdate","formulaname",
                    "vtype","isagg","creator","createtime","modifier","modifytime","modifydate","description","bizchangetype","bizeffdate","orgcata","disable","storagenodetail"}),
    ENTITY("epm_entitymembertree",
            new String[]{"number","name","orgcata","currency","creator","createtime","modifier","modifytime","description","aggoprt","disable"}),
    ACCOUNT("epm_accountmembertree",
            new String[]{"number","name","aggoprt","accounttype","drcrdirect","modifier","modifytime","description","disable"}),
    CURRENCY("epm_currencymembertree", new String[]{"number","name","modifier","modifytime","description"}),
    AUDITTRIAL("epm_audittrialmembertree", new String[]{"number","name","modifier","modifytime","description","aggoprt"}),
    CHANGETYPE("epm_changetypemembertree", new String[]{"number","name","aggoprt","formulaname","modifier","modifytime","description"}),
    VERSION("epm_versionmembertree", new String[]{"number","name","vtype","modifier","modifytime","description","disable"}),
    DATATYPE("epm_datatypemembertree", new String[]{"number","name","modifier","modifytime","description","description","disable"}),
    USERDEFINED("epm_userdefinedmembertree", new String[]{"number","name","modifier","modifytime","description","aggoprt","disable"}),
    BUDGETPERIOD("epm_bperiodmembertree", new String[]{"number","name","effdate","expdate","modifier","modifytime","description","aggoprt"}),
    INTERNALCOMPANY("epm_icmembertree", new String[]{"number","name","modifier","modifytime","description","disable"}),
    METRIC("epm_metricmembertree", new String[]{"number","name","type","isagg","modifier","modifytime","description","disable","storagenodetail"}),
    ;

    private String sign;
    private String[] showlist;

    DimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Returns the enum's own array, so a caller that writes into it changes the list for every
     * later user of that constant.
     */
    public String[] getShowlist() {
        return showlist;
    }

    /**
     * Compares by calling equals on the argument, so a null sign throws NullPointerException; a
     * sign matching no constant throws a RuntimeException.
     */
    public static DimShowPropertyEnum getEnumBySign(String sign){
        for (DimShowPropertyEnum value : values()) {
            if(sign.equals(value.sign)){
                return value;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }


}
