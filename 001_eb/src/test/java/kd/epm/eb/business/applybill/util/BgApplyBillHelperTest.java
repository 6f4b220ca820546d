/*
 * Checks the form show parameters that BgApplyBillHelper builds: the apply-audit form from a
 * CentralAppShowInfo, the split bill form, and the conflict tip form. The template helper saves
 * apply templates bound to a fixture's model and dataset, so the audit test can tell which
 * template supplied the model.
 */
package kd.epm.eb.business.applybill.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J17: BgApplyBillHelper opens the apply-bill and apply-audit forms. */
class BgApplyBillHelperTest {

    @AfterEach
    void tearDown() {
        // Clears the model cache so that no fixture data stays cached after the test.
        ModelCacheContext.remove();
    }

    private static long template(ModelFixture f) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate");
        // Model and dataset are set as loaded objects rather than as ids, and the id is read from
        // t itself after saving.
        t.set("model", BusinessDataServiceHelper.loadSingle(f.modelId(), "epm_model"));
        t.set("dataset", BusinessDataServiceHelper.loadSingle(f.datasetId(), "eb_dataset"));
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getLong("id");
    }

    @Test
    void auditFormTakesModelAndBusinessModelOfFirstTemplate() {
        ModelFixture f = ModelFixture.create();
        CentralAppShowInfo info = new CentralAppShowInfo();
        // The LinkedHashSet keeps this fixture's template first and a second fixture's template
        // next; the asserted model and business model come from the first.
        info.setTemplates(new LinkedHashSet<>(Arrays.asList(template(f), template(ModelFixture.create()))));
        info.setBillNo("SB-001");
        info.setCentralBillNo("CB-001");

        BaseShowParameter p = BgApplyBillHelper.getInstance().openAuditForm(info, "applyaudit", true);

        assertEquals("eb_bgapplybill", p.getFormId());
        // The central bill number goes to billnumber, the bill number goes to billno, and the bill
        // type and showData flag pass through unchanged.
        assertEquals(Arrays.asList(f.modelId(), f.busModelId(), "CB-001", "SB-001", "applyaudit", true),
                Arrays.asList(p.getCustomParam("modelId"), p.getCustomParam("bizCtrlRangeId"), p.getCustomParam("billnumber"),
                        p.getCustomParam("billno"), p.getCustomParam("bill_type"), p.getCustomParam("showData")));
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("flexpanelap1", p.getOpenStyle().getTargetKey());
        assertEquals(Collections.singletonList(ApplyBillType.APPLYAUDIT.getBillPlugin()), p.getCustPlugins());
        // applyAuditParam is a JSON string that holds the bill number.
        assertEquals("SB-001", SerializationUtils.fromJsonString((String) p.getCustomParam("applyAuditParam"), Map.class).get("billNo"));

        // An empty template set is rejected with "template is empty".
        info.setTemplates(new LinkedHashSet<>());
        assertEquals("template is empty", assertThrows(KDBizException.class,
                () -> BgApplyBillHelper.getInstance().openAuditForm(info, "applyaudit", false)).getMessage());
    }

    @Test
    void splitBillFormAndConflictTip() {
        BaseShowParameter split = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(7L, 1L, "SP-1", ApplyBillType.SPLIT);
        // The first argument, 7, comes back as the schemeId of the split form.
        assertEquals("eb_bgapplybill_split 7", split.getFormId() + " " + split.getCustomParam("schemeId"));
        List<Map<String, String>> infos = Arrays.asList(Collections.singletonMap("row", "1"), Collections.singletonMap("row", "2"));
        FormShowParameter tip = BgApplyBillHelper.getInstance().getClearDataTipFormShowParam(infos, null);
        assertEquals("eb_conflictrowtip", tip.getFormId());
        // infos is stored base64-serialized and decodes back to an equal list.
        assertEquals(infos, SerializationUtils.deSerializeFromBase64((String) tip.getCustomParam("infos")));
    }
}
