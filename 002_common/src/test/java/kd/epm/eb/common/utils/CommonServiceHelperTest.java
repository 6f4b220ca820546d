package kd.epm.eb.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.member.f7.MemberF7Utils;

class CommonServiceHelperTest {

    private static FormView view() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eb_reportform");
        return new FormView(p, null);
    }

    @Test
    void helperDialogsOpenModalWithTheirParameters() {
        FormView view = view();
        List<String> errors = Arrays.asList("row 1 wrong", "row 2 wrong");
        CommonServiceHelper.showErrorInfoForm(view, errors, null);
        CommonServiceHelper.showErrorInfoFormWithTitle(view, errors, "Check", "Import");
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        CommonServiceHelper.showConfirmForm("Go on?", plugin, "", "confirm_go");
        CommonServiceHelper.showConfirmForm(errors, plugin, "Sure", "Title", "confirm_list");
        MemberF7Utils.openMultiDimMemberF7(Arrays.asList("Entity", "Account"), 11L, 0L, true, view,
                Collections.singletonMap("extra", "x"), new CloseCallBack(plugin, "multi"));

        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(5, shown.size());
        for (FormShowParameter p : shown) {
            assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
            assertEquals("eb_reportform", p.getParentFormId());
        }
        assertEquals("eb_errorinfo", shown.get(0).getFormId());
        assertEquals(errors, shown.get(0).getCustomParam("errorInfo"));
        assertEquals("错误列表", shown.get(0).getCaption());
        assertEquals("Check", shown.get(1).getCaption());
        assertEquals("Import", shown.get(1).getCustomParam("title"));
        assertEquals("eb_confirmform", shown.get(2).getFormId());
        assertEquals("Go on?", shown.get(2).getCustomParam("text"));
        assertEquals("confirm_go", shown.get(2).getCloseCallBack().getActionId());
        assertEquals(errors, shown.get(3).getCustomParam("errorInfo"));
        assertEquals("Sure", shown.get(3).getCaption());
        FormShowParameter multi = shown.get(4);
        assertEquals("eb_batseldimgroupmemb", multi.getFormId());
        assertEquals(11L, multi.getCustomParam("KEY_MODEL_ID"));
        assertFalse(multi.getCustomParams().containsKey("KEY_BUSMODEL_ID"));
        assertEquals(Arrays.asList("Entity", "Account"), multi.getCustomParam("mutildimf7_dimNums"));
        assertEquals(true, multi.getCustomParam("mutildimf7_showVr"));
        assertEquals("x", multi.getCustomParam("extra"));
        assertEquals("multi", multi.getCloseCallBack().getActionId());
    }
}
