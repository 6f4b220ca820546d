/*
 * Checks three enums. ApplicationTypeEnum resolves an application from an app number and the
 * page's show parameter. BgControlSettingTypeEnum validates a control type against a period class
 * and looks types up by code. ReportQueryStatusEnum formats a status label with a count.
 */
package kd.epm.eb.common.enums;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class ApplicationTypeEnumTest {

    /**
     * Builds a view whose show parameter carries the app id and, when a flag is given, that custom
     * parameter set to "true".
     */
    private static FormView view(String appId, String flag) {
        FormShowParameter p = new FormShowParameter();
        p.setAppId(appId);
        if (flag != null) {
            p.setCustomParam(flag, "true");
        }
        return new FormView(p, null);
    }

    @Test
    void resolvesTheApplicationOfAPage() {
        // By these cases, an empty or unknown number with no view gives BGMD. The isNewEbApp and
        // isSpecialBGRPApp flags turn eb and bgrp into BG and BGRP. An unknown number with a view
        // takes the view's app id, here bgm.
        assertEquals(ApplicationTypeEnum.BGMD, ApplicationTypeEnum.getEnumByNumber(""));
        assertEquals(ApplicationTypeEnum.EB, ApplicationTypeEnum.getEnumByNumber("eb", view("eb", null)));
        assertEquals(ApplicationTypeEnum.BG, ApplicationTypeEnum.getEnumByNumber("eb", view("eb", "isNewEbApp")));
        assertEquals(ApplicationTypeEnum.BGRP, ApplicationTypeEnum.getEnumByNumber("bgrp", view("bgrp", "isSpecialBGRPApp")));
        assertEquals(ApplicationTypeEnum.BGMD, ApplicationTypeEnum.getEnumByNumber("bgrp", view("bgrp", null)));
        assertEquals(ApplicationTypeEnum.WF2, ApplicationTypeEnum.getEnumByNumber("wf", null));
        assertEquals(ApplicationTypeEnum.BGM, ApplicationTypeEnum.getEnumByNumber("other", view("bgm", null)));
        assertEquals(ApplicationTypeEnum.BGMD, ApplicationTypeEnum.getEnumByNumber("other", null));

        assertEquals(ApplicationTypeEnum.BGC, ApplicationTypeEnum.getEnumByIndex("11"));
        // An unknown index throws, whereas valueOf(int) below returns null.
        assertThrows(KDBizException.class, () -> ApplicationTypeEnum.getEnumByIndex("99"));
    }

    @Test
    void checksControlTypeAgainstPeriodClassAndStatusLabels() {
        // An allowed pair yields an empty string; a refused pair, such as QUARTER with class 3,
        // yields a message naming the control type and the classes it allows.
        assertEquals("", BgControlSettingTypeEnum.validateRelation(2, 2));
        assertEquals("", BgControlSettingTypeEnum.validateRelation(12, 3));
        String msg = BgControlSettingTypeEnum.validateRelation(2, 3);
        assertEquals("控制方式：'" + BgControlSettingTypeEnum.QUARTER.getName() + "',只能选择的区间明细分类为：'月度,季度'", msg);
        assertTrue(BgControlSettingTypeEnum.validateRelation(4, 2).contains("'月度'"));
        assertEquals(BgControlSettingTypeEnum.MONTH_MODEL_ADDUP, BgControlSettingTypeEnum.valueOf(11));
        assertNull(BgControlSettingTypeEnum.valueOf(99));
        assertEquals(BgControlSettingTypeEnum.QUARTER_BY_YEAR_CURR_GROSS, BgControlSettingTypeEnum.valueOf(16));

        // A known label is printed with its count in parentheses; an unknown label gives an empty
        // string whatever the count.
        assertEquals("已提交(4)", ReportQueryStatusEnum.getMessage("lab_submitted", 4));
        assertEquals("全部(12)", ReportQueryStatusEnum.getMessage("lab_all", 12));
        assertEquals("", ReportQueryStatusEnum.getMessage("lab_none", 1));
    }
}
