/*
 * Defines the kinds of bill the application handles, each pairing a localized display name with a
 * string number. The number is the key that callers resolve back to a constant through
 * getBillTypeByNumber, and that isApplyBill tests against. getBillPlugin maps each constant to the
 * fully qualified name of a form plugin class. Several constants reuse the same name factory, so
 * the OLD variants show the same display text as their counterparts and differ only by number and
 * plugin.
 */
package kd.epm.eb.common.applybill;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ApplyBillType {
    APPLY(getApply(), "apply"),
    COLLECY(getCollect(), "collect"),
    COLLECYVIEW(getCollectView(), "collectview"),
    APPLYAUDIT(getApplyAudit(), "applyaudit"),
    COLLECYAUDIT(getCollecyAudit(), "collecyaudit"),
    APPLYSTATISTICS(getAPPLYSTATISTICS(), "applystatistics"),
    AUDITSTATISTICS(getAUDITSTATISTICS(),"auditstatistics"),
    COLLECTSTATISTICS(getCOLLECTSTATISTICS(),"collectstatistics"),
    COLLECTVIEWSTATISTICS(getCOLLECTSTATISTICS(),"collectviewstatistics"),
    COLLECTAUDITSTATISTICS(getCOLLECTAUDITSTATISTICS(),"collectauditstatistics"),
    SPLIT(getSPLIT(),"split"),
    SPLITDETAIL(getSPLITDETAIL(),"splitdetail"),
    REJECT(getREJECT(),"reject"),
    APPLYREJECT(getAPPLYREJECT(), "applyreject"),
    COLLECTREJECT(getCOLLECTREJECT(), "collectreject"),
    OLDAPPLY(getApply(), "oldapply"),
    OLDCOLLECY(getCollect(), "oldcollecy"),
    OLDAPPLYAUDIT(getApplyAudit(), "oldapplyaudit"),
    OLDCOLLECYAUDIT(getCollecyAudit(), "oldcollecyaudit"),
    OLDSPLIT(getSPLIT(),"oldsplit"),
    AUDIT(getAUDIT(),"audit"),
    ;

    /**
     * Holds the default text, resource key and project, not a resolved string, so getName resolves
     * the text again on each call.
     */
    private MultiLangEnumBridge name;
    /**
     * Every number in the constant list is distinct, which getBillTypeByNumber relies on because
     * it returns the first constant whose number matches.
     */
    private String number;

    ApplyBillType(final MultiLangEnumBridge name, final String number){
        this.name = name;
        this.number = number;
    }

    /**
     * Each factory builds a new bridge per call, so constants that share display text, such as
     * APPLY and OLDAPPLY, still hold separate bridge instances.
     */
    private static MultiLangEnumBridge getApply() {
        return new MultiLangEnumBridge("申报单", "ApplyBillType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCollect() {
        return new MultiLangEnumBridge("汇总单", "ApplyBillType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCollectView() {
        return new MultiLangEnumBridge("汇总单申报查询", "ApplyBillType_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApplyAudit() {
        return new MultiLangEnumBridge("申报审批单", "ApplyBillType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCollecyAudit() {
        return new MultiLangEnumBridge("汇总审批单", "ApplyBillType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLYSTATISTICS() {
        return new MultiLangEnumBridge("申报分项统计单", "ApplyBillType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDITSTATISTICS() {
        return new MultiLangEnumBridge("申报审批分项统计单", "ApplyBillType_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTSTATISTICS() {
        return new MultiLangEnumBridge("汇总分项统计单", "ApplyBillType_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTAUDITSTATISTICS() {
        return new MultiLangEnumBridge("汇总审批分项统计单", "ApplyBillType_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSPLIT() {
        return new MultiLangEnumBridge("分解单", "ApplyBillType_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSPLITDETAIL() {
        return new MultiLangEnumBridge("分解明细单", "ApplyBillType_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLYREJECT() {
        return new MultiLangEnumBridge("申报审批驳回调整单", "ApplyBillType_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOLLECTREJECT() {
        return new MultiLangEnumBridge("汇总审批驳回调整单", "ApplyBillType_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getREJECT() {
        return new MultiLangEnumBridge("驳回调整单", "ApplyBillType_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDIT() {
        return new MultiLangEnumBridge("审批单", "", "epm-eb-common");
    }

    /**
     * Resolves the localized text through the bridge at call time rather than caching it in the
     * enum.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }


    /**
     * Only the exact number "apply" gives true. Null, "oldapply" or "Apply" all give false, so old
     * apply bills are not treated as apply bills here.
     */
    public static boolean isApplyBill(String billType){
        if (billType!=null&&billType.equals(ApplyBillType.APPLY.getNumber())){
            return true;
        }
        return false;
    }

    /**
     * Scans the constants in declaration order and never returns null. Any unknown number falls
     * back to APPLY, so "split" gives SPLIT but "SPLIT" or null give APPLY.
     */
    public static ApplyBillType getBillTypeByNumber(String billTypeNumber){
        for (ApplyBillType billType : ApplyBillType.values()){
            // The comparison runs equals on the constant's own number, so a null argument yields
            // no match instead of throwing, and the method then reaches the APPLY fallback.
            if (billType.getNumber().equals(billTypeNumber)){
                return billType;
            }
        }
        return APPLY;
    }

    /**
     * @return 插件类路径
     */
    public String getBillPlugin(){
        String result = null;
        // Selects the plugin by constant. OLDAPPLY resolves to the olddata OldApplyBillPlugin
        // while APPLY resolves to BgApplyBillPluginNew. REJECT also maps into the olddata package,
        // unlike APPLYREJECT and COLLECTREJECT.
        switch (this) {
            case APPLY: result = "kd.epm.eb.formplugin.applybill.BgApplyBillPluginNew"; break;
            case OLDAPPLY: result = "kd.epm.eb.formplugin.applybill.olddata.OldApplyBillPlugin"; break;
            case APPLYAUDIT: result = "kd.epm.eb.formplugin.applybill.BgApplyAuditBillPlugin"; break;
            case OLDAPPLYAUDIT: result = "kd.epm.eb.formplugin.applybill.olddata.OldApplyAuditBillPlugin"; break;
            case COLLECY: result = "kd.epm.eb.formplugin.applybill.BgCollectBillPlugin"; break;
            case OLDCOLLECY: result = "kd.epm.eb.formplugin.applybill.olddata.OldCollectBillPlugin"; break;
            case COLLECYVIEW: result = "kd.epm.eb.formplugin.applybill.BgCollectBillViewPlugin"; break;
            case COLLECYAUDIT: result = "kd.epm.eb.formplugin.applybill.BgCollectAuditBillPlugin"; break;
            case OLDCOLLECYAUDIT: result = "kd.epm.eb.formplugin.applybill.olddata.OldCollectAuditBillPlugin"; break;
            case APPLYSTATISTICS: result = "kd.epm.eb.formplugin.applybill.BgApplyStatisticsBillPlugin"; break;
            case AUDITSTATISTICS: result = "kd.epm.eb.formplugin.applybill.BgAuditStatisticsBillPlugin"; break;
            case APPLYREJECT: result = "kd.epm.eb.formplugin.applybill.BgApplyRejectBillPlugin"; break;
            case REJECT: result = "kd.epm.eb.formplugin.applybill.olddata.OldBgApplyRejectBillPlugin"; break;
            case COLLECTREJECT: result = "kd.epm.eb.formplugin.applybill.BgCollectRejectBillPlugin"; break;
            case SPLIT: result = "kd.epm.eb.formplugin.applybill.BgApplySplitBillPlugin"; break;
            case OLDSPLIT: result = "kd.epm.eb.formplugin.applybill.olddata.OldSplitBillPlugin"; break;
            case COLLECTSTATISTICS: result = "kd.epm.eb.formplugin.applybill.BgCollectStatsBillPlugin"; break;
            case COLLECTVIEWSTATISTICS: result = "kd.epm.eb.formplugin.applybill.BgCollectViewStatsBillPlugin"; break;
            case COLLECTAUDITSTATISTICS: result = "kd.epm.eb.formplugin.applybill.BgCollectAuditStatsBillPlugin"; break;
            // Covers every constant without its own case, which as written means AUDIT and
            // SPLITDETAIL. A newly added constant also lands here unless a case is written for it.
            default: result = "kd.epm.eb.formplugin.applybill.BgApplyBillBasePlugin"; break;
        }
        return result;
    }
}
