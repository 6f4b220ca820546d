/*
 * Opens four CommonServiceHelper dialogs and one MemberF7Utils multi-dimension member picker on a
 * single FormView. It then inspects the forms that view recorded as shown. The view keeps them in
 * call order, so shown.get(n) matches the n-th call. Every form must open modal and carry the
 * caption, custom parameters and close-callback action id it was given.
 */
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

/** J21: the helper dialogs of CommonServiceHelper and MemberF7Utils (CommonServiceHelperTest covers other jobs). */
class CommonServiceHelperDialogTest {

    @Test
    void helperDialogsOpenModalWithTheirParameters() {
        FormShowParameter own = new FormShowParameter();
        own.setFormId("eb_reportform");
        FormView view = new FormView(own, null);
        // Empty anonymous plugin bound to the view; the confirm dialogs and the close callback
        // take the plugin rather than the view.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        List<String> errors = Arrays.asList("row 1 wrong", "row 2 wrong");
        // Null title here; the first form's caption is then the helper's default, checked below
        // together with the form id and error list.
        CommonServiceHelper.showErrorInfoForm(view, errors, null);
        CommonServiceHelper.showErrorInfoFormWithTitle(view, errors, "Check", "Import");
        // Empty caption; this form is checked by its form id, text and close-callback action id
        // instead.
        CommonServiceHelper.showConfirmForm("Go on?", plugin, "", "confirm_go");
        CommonServiceHelper.showConfirmForm(errors, plugin, "Sure", "Title", "confirm_list");
        // Model id 11 with a business model id of 0; the assertions show that a zero business
        // model id is left out of the picker's parameters.
        MemberF7Utils.openMultiDimMemberF7(Arrays.asList("Entity", "Account"), 11L, 0L, true, view,
                Collections.singletonMap("extra", "x"), new CloseCallBack(plugin, "multi"));

        List<FormShowParameter> shown = view.getShownForms();
        // One shown form per call, five in all.
        assertEquals(5, shown.size());
        for (FormShowParameter p : shown) {
            assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        }
        // Each assertion joins several fields with "|" so one comparison checks them together.
        assertEquals("eb_errorinfo|错误列表|" + errors, shown.get(0).getFormId() + "|" + shown.get(0).getCaption()
                + "|" + shown.get(0).getCustomParam("errorInfo"));
        assertEquals("Check|Import", shown.get(1).getCaption() + "|" + shown.get(1).getCustomParam("title"));
        assertEquals("eb_confirmform|Go on?|confirm_go", shown.get(2).getFormId() + "|"
                + shown.get(2).getCustomParam("text") + "|" + shown.get(2).getCloseCallBack().getActionId());
        assertEquals("Sure|" + errors, shown.get(3).getCaption() + "|" + shown.get(3).getCustomParam("errorInfo"));
        FormShowParameter multi = shown.get(4);
        assertEquals("eb_batseldimgroupmemb", multi.getFormId());
        assertEquals(11L, multi.getCustomParam("KEY_MODEL_ID"));
        assertFalse(multi.getCustomParams().containsKey("KEY_BUSMODEL_ID"));
        assertEquals(Arrays.asList("Entity", "Account"), multi.getCustomParam("mutildimf7_dimNums"));
        assertEquals("true|x|multi", multi.getCustomParam("mutildimf7_showVr") + "|" + multi.getCustomParam("extra")
                + "|" + multi.getCloseCallBack().getActionId());
    }
}
