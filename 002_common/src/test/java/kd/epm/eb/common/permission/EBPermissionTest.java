/*
 * Tests the permission checks that EBPermission supplies by default, through a small plugin whose
 * model id, user id, app number and model-check flag each test sets. Operation checks throw a
 * business exception naming the form and the operation. The pre-open view check cancels the event
 * and sets a message instead of throwing. Grants go to OTHER_USER on the fixture model or on
 * DIM_NULL with id 0, and tearDown revokes both after each test. The fixture's own user passes
 * both kinds of check without any grant.
 */
package kd.epm.eb.common.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.testkit.ModelFixture;

class EBPermissionTest {

    /**
     * A user with no grants until a test adds one; it differs from ModelFixture.USER_ID.
     */
    private static final long OTHER_USER = 77001L;
    private static final String APP = "eb";
    private static final String APP_ID = "appid-eb-test";

    private ModelFixture f;

    /**
     * Fields are read back through the interface getters, so changing one field steers the checks
     * down one branch.
     */
    private static class Plugin implements EBPermission {
        Long modelId;
        Long userId = OTHER_USER;
        String appId = APP;
        boolean checkModel = true;

        @Override
        public Long getModelId() {
            return modelId;
        }

        @Override
        public Long getUserId() {
            return userId;
        }

        @Override
        public String getBizAppId() {
            return appId;
        }

        @Override
        public boolean isCheckModel() {
            return checkModel;
        }
    }

    @BeforeEach
    void setUp() {
        f = ModelFixture.create();
        // Registers the app info linking APP_ID, used by grants and revokes, with the number eb
        // that the plugin reports.
        AppMetadataCache.putAppInfo(new AppInfo(APP_ID, APP, "EB"));
    }

    @AfterEach
    void tearDown() {
        // Both possible grants are revoked whatever the test did, so no grant carries over.
        PermissionServiceHelper.revoke(OTHER_USER, "epm_model", f.modelId(), APP_ID, "eb_testbill", "4715a0df000000ac");
        PermissionServiceHelper.revoke(OTHER_USER, "DIM_NULL", 0L, APP_ID, "eb_testbill", "4715a0df000000ac");
    }

    private Plugin plugin() {
        Plugin p = new Plugin();
        p.modelId = f.modelId();
        return p;
    }

    @Test
    void operationNeedsThePermissionItemOnTheModel() {
        Plugin p = plugin();
        ListShowParameter ls = new ListShowParameter();
        ls.setFormId("bos_list");
        ls.setBillFormId("eb_testbill");
        // A list view whose bill form is eb_testbill; the denial message names that bill form and
        // the save operation.
        ListView list = new ListView(ls, null);
        KDBizException denied = assertThrows(KDBizException.class, () -> p.checkPermission(list, "save"));
        assertEquals("您没有'eb_testbill'的'保存'操作权限。", denied.getMessage());

        // After the grant on the model, save passes both through the list view and by form id, and
        // the operations unknownop and broken pass too.
        PermissionServiceHelper.grant(OTHER_USER, "epm_model", f.modelId(), APP_ID, "eb_testbill", "4715a0df000000ac");
        p.checkPermission(list, "save");
        p.checkPermission("eb_testbill", "unknownop");
        p.checkPermission("eb_testbill", "broken");

        Plugin creator = plugin();
        // The fixture's user passes the overload with explicit arguments without any grant of its
        // own.
        creator.userId = Long.parseLong(ModelFixture.USER_ID);
        creator.checkPermission(f.modelId(), creator.userId, APP, "eb_testbill", "save");

        Plugin noModel = plugin();
        noModel.modelId = null;
        // A null model id fails with the message asking the user to choose a model.
        assertEquals("请选择体系。", assertThrows(KDBizException.class,
                () -> noModel.checkPermission("eb_testbill", "save")).getMessage());
        Plugin noApp = plugin();
        noApp.appId = "nosuchapp";
        // An app number with no registered app fails with the app-level message naming it.
        assertEquals("您没有'nosuchapp'的应用操作权限。", assertThrows(KDBizException.class,
                () -> noApp.checkPermission("eb_testbill", "save")).getMessage());
        Plugin noModelCheck = plugin();
        noModelCheck.checkModel = false;
        // With model checking off, the grant on the model does not count; only the grant on
        // DIM_NULL with id 0 lets save pass.
        assertThrows(KDBizException.class, () -> noModelCheck.checkPermission("eb_testbill", "save"));
        PermissionServiceHelper.grant(OTHER_USER, "DIM_NULL", 0L, APP_ID, "eb_testbill", "4715a0df000000ac");
        noModelCheck.checkPermission("eb_testbill", "save");
    }

    @Test
    void viewPermissionIsCheckedBeforeTheFormOpens() {
        Plugin p = plugin();
        // Opening eb_testbill from an ordinary page without a grant cancels the event with the
        // query-operation message.
        PreOpenFormEventArgs denied = open("eb_testbill", "eb_somepage");
        p.checkViewPermPreOpen(denied);
        assertTrue(denied.isCancel());
        assertEquals("您没有'eb_testbill'的'查询'操作权限。", denied.getCancelMessage());

        // Opened from eb_apphome, or for the form eb_otherform, the event is not cancelled.
        PreOpenFormEventArgs fromHome = open("eb_testbill", "eb_apphome");
        p.checkViewPermPreOpen(fromHome);
        assertFalse(fromHome.isCancel());
        PreOpenFormEventArgs unlisted = open("eb_otherform", "eb_somepage");
        p.checkViewPermPreOpen(unlisted);
        assertFalse(unlisted.isCancel());

        Plugin creator = plugin();
        creator.userId = Long.parseLong(ModelFixture.USER_ID);
        // The fixture's user may open eb_testbill from an ordinary page without a grant.
        PreOpenFormEventArgs root = open("eb_testbill", "eb_somepage");
        creator.checkViewPermPreOpen(root);
        assertFalse(root.isCancel());
    }

    private PreOpenFormEventArgs open(String formId, String parentFormId) {
        FormShowParameter fs = new FormShowParameter();
        fs.setFormId(formId);
        fs.setParentFormId(parentFormId);
        fs.setAppId(APP);
        // Each event carries app eb and the fixture model id in the custom parameter named model.
        fs.setCustomParam("model", f.modelId());
        return new PreOpenFormEventArgs(fs);
    }
}
