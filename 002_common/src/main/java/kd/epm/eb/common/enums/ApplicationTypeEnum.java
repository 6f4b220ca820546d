/*
 * Maps budget application kinds to a localized label, a string index and an application number,
 * and resolves them in both directions. getEnumByNumber turns an application number into a
 * constant. It asks NewEbAppUtil, with the current form view, to choose between constants that
 * share a number, and falls back to the view's app id. getEnumByIndex does the reverse for
 * indexes, and the isEB/isNewBG/isBGMD helpers classify a constant or an index string. Index and
 * application number can be changed through setters, so every lookup sees changes made on the
 * shared constants.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.NewEbAppUtil;

import org.jetbrains.annotations.NotNull;

public enum ApplicationTypeEnum {
    /**
     * EB and BG share the "eb" application number and the same label, and WF and WF2 share one
     * label; only the index tells each pair apart.
     */
    EB(getEB(), "4", "eb"),
    BG(getBG(), "6", "eb"),
    BGBD(getBGBD(), "9", "bgbd"),
    BGMD(getBGMD(), "7", "bgmd"),
    BGM(getBGM(), "10", "bgm"),
    BGC(getBGC(), "11", "bgc"),
    BGRP(getBGRP(), "12", "bgrp"),
    WF(getWF(), "13", "wftask"),
    WF2(getWF(), "14", "wf");

    private MultiLangEnumBridge name;
    private String index;
    private String appnum;

    /**
     * Cached copy of values() so getEnumByIndex does not clone the array on every call.
     */
    private static final ApplicationTypeEnum[] values = ApplicationTypeEnum.values();

    ApplicationTypeEnum(MultiLangEnumBridge name, String index, String appnum) {
        this.name = name;
        this.index = index;
        this.appnum = appnum;
    }

    /**
     * Returns one number per constant in declaration order, so "eb" appears twice, once for EB and
     * once for BG.
     */
    public static List<String> getAllAppnum(){
        ApplicationTypeEnum[] values = ApplicationTypeEnum.values();
        List<String> appNums=new ArrayList<>(values.length);
        for(ApplicationTypeEnum app:values){
            appNums.add(app.getAppnum());
        }
        return appNums;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return this.index;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * Changing the number or index of a constant changes it for every caller, and the lookup
     * methods below then match the new value.
     */
    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public static ApplicationTypeEnum getEnumByNumber(String appNum) {
        return getEnumByNumber(appNum, null);
    }

    /**
     * Empty or null numbers resolve to BGMD. "bgrp" yields BGRP only for a special BGRP app,
     * otherwise BGMD. "eb" yields BG for the new budget app; otherwise the loop returns the first
     * constant in declaration order with that number, so "eb" gives EB rather than BG, "wftask"
     * gives WF and "wf" gives WF2.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appNum, IFormView formView) {
        if(StringUtils.isEmpty(appNum)){
            return BGMD;
        }
        if(BGRP.getAppnum().equals(appNum)){
            return NewEbAppUtil.isSpecialBGRPApp(formView) ? BGRP : BGMD;
        }
        //适配新预算单据应用
        if (EB.appnum.equals(appNum) && NewEbAppUtil.isNewEbApp(formView)) {
            return BG;
        }else{
            for (ApplicationTypeEnum typeEnum : ApplicationTypeEnum.values()) {
                if (appNum.equals(typeEnum.appnum)) {
                    return typeEnum;
                }
            }
        }
        // With no match, the number is replaced by the form view's app id and resolved again
        // through the one-argument overload, which passes a null view.
        return getEnumByNumber(AppUtil.getAppId(formView));
    }

    /**
     * Matches the exact index string, e.g. "12" gives BGRP; an unknown index raises KDBizException
     * instead of returning null.
     */
    public static ApplicationTypeEnum getEnumByIndex(@NotNull String index) {
        for (ApplicationTypeEnum typeEnum : values) {
            if (index.equals(typeEnum.index)) {
                return typeEnum;
            }
        }
        throw new KDBizException("error ApplicationTypeEnum index : " + index);

    }

    /**
     * Null yields false; the workflow constants WF and WF2 count as EB here.
     */
    public static Boolean isEB(ApplicationTypeEnum app) {
        return app != null && (EB == app || WF == app || WF2 == app);
    }

    public static Boolean isNewBG(ApplicationTypeEnum app) {
        return BG == app;
    }

    /**
     * Compares against the indexes "4", "13" and "14"; a null report type yields false.
     */
    public static boolean isEB(String reportType) {
        return EB.getIndex().equals(reportType) || WF.getIndex().equals(reportType) || WF2.getIndex().equals(reportType);
    }

    public static boolean isBGMD(String reportType) {
        return BGMD.getIndex().equals(reportType);
    }

    private static MultiLangEnumBridge getEB() {
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBG() {
        return new MultiLangEnumBridge("费用预算", "ApplicationTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGBD() {
        return new MultiLangEnumBridge("企业绩效云基础资料", "ApplicationTypeEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGMD() {
        return new MultiLangEnumBridge("企业绩效云预算体系", "ApplicationTypeEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGM() {
        return new MultiLangEnumBridge("企业绩效云全面预算", "ApplicationTypeEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGC() {
        return new MultiLangEnumBridge("企业绩效云预算控制", "ApplicationTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBGRP() {
        return new MultiLangEnumBridge("员工服务云预算申报", "ApplicationTypeEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWF() {
        return new MultiLangEnumBridge("工作流", "ApplicationTypeEnum_10", "epm-eb-common");
    }
}
